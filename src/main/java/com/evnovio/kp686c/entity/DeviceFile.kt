package com.evnovio.kp686c.entity

/**
 * A folder or file on the speaker's USB drive, addressed by its parent's id and its number in
 * that parent.
 */
class DeviceFile(val parentId: Short, val num: Short, val isFolder: Boolean, var id: Short = 0, var title: String = "") {
    var folderCount: Short = 0
    var fileCount: Short = 0
    val files = arrayListOf<DeviceFile>()
}
