/*
 * Holds the totals of one upload run: samples taken and chunks prepared.
 */
package net.ixlavex.campg.companion.core

data class UploadReport(val samples: Int, val chunks: Int)
