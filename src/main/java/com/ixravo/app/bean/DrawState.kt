/*
 * Four states, each carrying a display title; the last two share one.
 */
package com.ixravo.app.bean

enum class DrawState(val title: String) {
    EmptyState(""),
    DrawRun("制作中"),
    DrawCompleteNotice("已完成"),
    DrawCompleteState("已完成"),
}
