package com.evnovio.kp686c.entity

/**
 * A choice of an EQ or light profile; id is what the speaker knows it by.
 */
class Profile(val icon: Int, val iconSelected: Int, val name: String, val id: Int)
