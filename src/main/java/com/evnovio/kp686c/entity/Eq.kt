package com.evnovio.kp686c.entity

/**
 * One EQ band: its label and its level.
 */
class Eq(val hz: String) {
    var value: Short = 0
}
