/*
 * Builds and checks the byte frames sent to and received from the device, and lists the command
 * codes and byte values they carry. A frame is 0x55 0xAA, a length byte, a two-byte command, the
 * payload and a checksum byte, so its size is the payload length plus six. assembleData builds
 * frames; disassembleInt and disassembleCMD first run isDataInvalid and return null if any check
 * fails. The @JvmName functions wrap the same operations, and the constants supply command and
 * value arguments.
 */
package com.evnovio.kp686c.ble

import com.evnovio.kutil.log
import com.evnovio.kutil.toUInt
import java.nio.ByteBuffer

/**
 * The checksum is the negated sum of the length, command and payload bytes, cut to 8 bits, so
 * those bytes plus the checksum add to 0 mod 256. Example: cmd 0x0404 with no payload gives 55 AA
 * 00 04 04 F8, since -(0 + 4 + 4) = -8 = 0xF8.
 */
fun assembleData(cmd: Short, vararg data: Byte): ByteArray {
    val ret = mutableListOf<Byte>()
    ret.add(0x55)
    ret.add((0xaa).toByte())
    // The length byte counts only the payload, not the command or checksum.
    ret.add(data.size.toByte())

    ret.addAll(cmd.toByteArray().asIterable())
    ret.addAll(data.asIterable())

    val sum = data.sum() + cmd.toByteArray().sum()
    // checksum: negated sum of length, command and payload bytes
    ret.add((0 - (data.size + sum)).toByte())
    return ret.toByteArray()
}

/**
 * Returns true on the first failed check, logging which one: length, header, checksum, then error
 * reply. The size test runs first so that indices 0 to 5 exist before any later check reads them.
 */
fun ByteArray.isDataInvalid(): Boolean {
    if (size < 6 || size != toUInt(this[2]) + 6) {
        log("DataLengthErr!!!")
        return true
    }
    if (this[0] != 0x55.toByte() || this[1] != 0xaa.toByte()) {
        log("DataHeaderErr!!!")
        return true
    }
    // negated sum of everything between the header and the checksum byte; 0xfe is accepted as well
    val calculatedCheckSum = (-(2 until size - 1).sumOf { this[it].toInt() }).toByte()
    if (calculatedCheckSum != last() && last() != 0xfe.toByte()) {
        log("DataCheckSumErr!!!: expect $calculatedCheckSum found ${last()}")
        return true
    }
    // A one-byte payload of 0x7F counts as an error reply, so disassembleInt returns null for a
    // single-byte value of 127.
    return if ((toUInt(this[2]) == 1) && (this[5] == 0x7F.toByte())) {
        log("DataSentErr!!!")
        true
    } else false
}

/**
 * Reads the payload at index 5 as a signed big-endian number, ByteBuffer's default order. Only
 * lengths 1, 2 and 4 are decoded; any other length gives null. Example: payload 00 1E gives 30,
 * and a single byte 0x80 gives -128.
 */
fun ByteArray.disassembleInt(): Int? {
    if (isDataInvalid()) {
        return null
    }
    val bytes = ByteBuffer.wrap(this)
    var ret: Int? = null
    when (toUInt(this[2])) {
        1 -> ret = bytes.get(5).toInt()
        2 -> ret = bytes.getShort(5).toInt()
        4 -> ret = bytes.getInt(5)
    }
    return ret
}

fun ByteArray.disassembleCMD(): Short? {
    if (isDataInvalid()) {
        return null
    }

    // Subtracting 128 from the signed high byte before multiplying by 256 flips bit 15, so bytes
    // 0x84 0x04 decode to 0x0404. The low byte is signed too, so 0x80 or above borrows one from
    // the high byte: 0x03 0x81 gives 0x8281.
    return (((this[3] - 128) * 256) + this[4]).toShort()
}

/**
 * Splits by division and remainder; for non-negative values this is big-endian, e.g. 0x0A0C gives
 * 0x0A, 0x0C.
 */
fun Short.toByteArray(): ByteArray {
    val dst = ByteArray(2)
    for (i in dst.indices) {
        dst[i] = (if (i == 0) this / 256 else this % 256).toByte()
    }
    return dst
}

/**
 * toShort keeps only the low 16 bits first, so 300 gives 0x01, 0x2C and 0x10005 gives 0x00, 0x05.
 */
fun Int.to2BytesArray(): ByteArray {
    return toShort().toByteArray()
}

/**
 * ByteBuffer writes big-endian by default, so 0x01020304 gives 01 02 03 04.
 */
fun Int.to4BytesArray(): ByteArray {
    return ByteBuffer.allocate(4).putInt(this).array()
}

// The same functions in the plain-call forms that the screens use.
@JvmName("assembleDataOf")
fun assembleData(cmd: Short, payload: ByteArray) = assembleData(cmd, *payload)

@JvmName("isDataInvalidOf")
fun isDataInvalid(data: ByteArray) = data.isDataInvalid()

@JvmName("disassembleIntOf")
fun disassembleInt(data: ByteArray) = data.disassembleInt()

@JvmName("disassembleCMDOf")
fun disassembleCMD(data: ByteArray) = data.disassembleCMD()

@JvmName("to2BytesArrayOf")
fun to2BytesArray(value: Int) = value.to2BytesArray()

@JvmName("to4BytesArrayOf")
fun to4BytesArray(value: Int) = value.to4BytesArray()

// 播放
const val SLAVE_PLAY = 0x0301.toShort()
// 停止
const val SLAVE_STOP = 0x0303.toShort()
// 暂停
const val SLAVE_PAUSE = 0x0302.toShort()
// 下一曲
const val SLAVE_NEXT = 0x0304.toShort()
// 上一曲
const val SLAVE_PRE = 0x0305.toShort()
// 播放/暂停
const val SLAVE_PLAY_PAUSE = 0x0306.toShort()
// F+
const val SLAVE_FF = 0x0307.toShort()
// F-
const val SLAVE_FB = 0x0308.toShort()
// 停止F+/F-
const val SLAVE_STOP_FF_FB = 0x0309.toShort()
// 跳指定时间
const val SLAVE_SEEK_PLAY_TIME = 0x030a.toShort()
// 下一文件夹：
const val SLAVE_NEXT_FOLDER = 0x030b.toShort()
// 上一文件夹：
const val SLAVE_PRE_FOLDER = 0x030c.toShort()
// 文件选择：
const val SLAVE_SELECT_SONG = 0x030d.toShort()

//音量+
const val SLAVE_VOL_ADD = 0x0401.toShort()
// 音量-
const val SLAVE_VOL_SUB = 0x0402.toShort()
// 设置音量
const val SLAVE_SET_VOL = 0x0403.toShort()
// 读取音量
const val SLAVE_GET_VOL = 0x0404.toShort()
// 静音控制：
const val SLAVE_MUTE = 0x0407.toShort()
// 取消静音控制：
const val SLAVE_UN_MUTE = 0x0408.toShort()
// Line-In增益控制：
const val SLAVE_SET_LINE_IN_GAIN = 0x0409.toShort()
// 均衡效果控制：
const val SLAVE_SET_EQ = 0x0405.toShort()
// 读取均衡效果：
const val SLAVE_GET_EQ = 0x0406.toShort()
/**
 * These extend the 0x04 volume and EQ group.
 */
const val SLAVE_SET_EQ_MODE = 0x040E.toShort()
const val SLAVE_SET_EQ_BASS_ENABLED = 0x040F.toShort()

const val SLAVE_GET_EQ_BASS_ENABLED = 0x0410.toShort()

// 静音状态读取
const val SLAVE_GET_MUTE_STATE = 0x1001.toShort()

/**
 * The 0x01 group also holds SLAVE_GET_DEVICE_LINK at 0x0104, declared further down.
 */
const val SLAVE_NEXT_MODE = 0x0101.toShort()
const val SLAVE_SELECT_MODE = 0x0102.toShort()
const val SLAVE_GET_MODE = 0x0103.toShort()
const val SLAVE_SELECT_MODE_PENDING = 0x0105.toShort()

//设置时间
const val SLAVE_SET_TIME = 0x0501.toShort()
//读取时间
const val SLAVE_GET_TIME = 0x0502.toShort()
//设置闹钟时间
const val SLAVE_SET_ALARM_TIME = 0x0503.toShort()
//读取闹钟时间
const val SLAVE_GET_ALARM_TIME = 0x0504.toShort()
//读取闹钟标志
const val SLAVE_GET_ALARM_FLAG = 0x0508.toShort()
//读取闹钟状态
const val SLAVE_GET_ALARM_STATUS = 0x0507.toShort()
//使能闹钟
const val SLAVE_ENABLE_ALARM = 0x0505.toShort()
//禁止闹钟
const val SLAVE_DISABLE_ALARM = 0x0506.toShort()


const val SLAVE_GET_STATUS = 0x0d01.toShort()
const val SLAVE_GET_MONTH_DAYS = 0x0510.toShort()
const val SLAVE_GET_HEAVENLY_STEM = 0x0512.toShort()
const val SLAVE_GET_EARTHLY_BRANCH = 0x0513.toShort()

const val SLAVE_SOLAR_TO_LUNAR = 0x0511.toShort()

/**
 * The folder count is 0x0201 and the file count 0x0202, the reverse of their declaration order.
 */
const val SLAVE_GET_FILE_SUM = 0x0202.toShort()
const val SLAVE_GET_VALID_FOLDER_SUM = 0x0201.toShort()
const val SLAVE_GET_FOLDER_INFO = 0x0203.toShort()
const val SLAVE_GET_FILE_INFO = 0x0204.toShort()

const val SLAVE_GET_PLAY_STATUS = 0x0320.toShort()
/**
 * A one-byte state value, not a two-byte command code.
 */
const val PLAYER_STATE_PLAYING = 0x03.toByte()

const val SLAVE_GET_SONG_INFO = 0x0321.toShort()
const val SLAVE_SET_REPEAT_MODE = 0x0322.toShort()
const val SLAVE_GET_REPEAT_MODE = 0x0323.toShort()
const val SLAVE_ENABLE_FOLDER = 0x0324.toShort()
const val SLAVE_DISABLE_FOLDER = 0x0325.toShort()

const val SLAVE_GET_TITLE = 0x0330.toShort()
const val SLAVE_GET_ARTIST = 0x0331.toShort()
const val SLAVE_GET_ALBUM = 0x0332.toShort()
const val SLAVE_GET_COMMENT = 0x0333.toShort()
const val SLAVE_GET_YEAR = 0x0334.toShort()

/**
 * Repeat values are single bytes: off is 0x06, the others run 0x00 to 0x03.
 */
const val PLAY_MODE_REPEAT_OFF = 0x06.toByte()
const val PLAY_MODE_REPEAT_ALL = 0x00.toByte()
const val PLAY_MODE_REPEAT_FOLDER = 0x01.toByte()
const val PLAY_MODE_REPEAT_ONE = 0x02.toByte()
const val PLAY_MODE_RANDOM = 0x03.toByte()

const val RADIO_STATUS_SEEKING = 0x01.toByte()
const val RADIO_STATUS_PLAYING = 0x02.toByte()
const val RADIO_STATUS_PREVIEW = 0x03.toByte()

/**
 * These fill 0x040A to 0x040D, between Line-In gain at 0x0409 and EQ mode at 0x040E.
 */
const val SLAVE_DISABLE_MIC = 0X040B.toShort()
const val SLAVE_ENABLE_MIC = 0X040A.toShort()
const val SLAVE_SET_MIC_VOL = 0X040D.toShort()
const val SLAVE_GET_MIC_VOL = 0X040C.toShort()

const val SLAVE_GET_GPIO_REG = 0X0602.toShort()
const val SLAVE_SET_GPIO_REG = 0X0601.toShort()
const val SLAVE_SET_GPIO_REG_BIT = 0X0603.toShort()
const val SLAVE_CLR_GPIO_REG_BIT = 0X0604.toShort()

const val SLAVE_DISABLE_PWM_CHANNEL = 0X0803.toShort()
const val SLAVE_ENABLE_PWM_CHANNEL = 0X0802.toShort()
const val SLAVE_PWM_CONFIG_CHANNEL = 0X0801.toShort()
const val SLAVE_GET_ADC_CHANNEL_VALUE = 0X0703.toShort()
const val SLAVE_ENABLE_ADC_CHANNEL = 0X0701.toShort()
const val SLAVE_DISABLE_ADC_CHANNEL = 0X0702.toShort()
const val SLAVE_GET_VIN_VOLTAGE = 0X0704.toShort()

const val SLAVE_GOTO_DEEP_SLEEP = 0X0902.toShort()
const val SLAVE_SET_WAKEUP_MODE = 0X0901.toShort()

const val SLAVE_DISABLE_VIRTUAL_BASS = 0X7002.toShort()
const val SLAVE_ENABLE_VIRTUAL_BASS = 0X7001.toShort()

const val SLAVE_GET_DISC_LED = 0X0b01.toShort()
const val SLAVE_SET_DISC_LED = 0X0b02.toShort()

/**
 * The 0x0A radio group lacks 0x0A07 here; it appears below as SLAVE_AUTO_SCAN.
 */
const val SLAVE_SET_RADIO_PARAM = 0X0A01.toShort()
const val SLAVE_SET_RADIO_FREQ = 0X0A02.toShort()
const val SLAVE_NEXT_STEP = 0X0A03.toShort()
const val SLAVE_PREV_STEP = 0X0A04.toShort()
const val SLAVE_NEXT_STATION = 0X0A05.toShort()
const val SLAVE_PREV_STATION = 0X0A06.toShort()
const val SLAVE_NEXT_SEEK = 0X0A08.toShort()
const val SLAVE_PREV_SEEK = 0X0A09.toShort()
const val SLAVE_SAVE_STATION = 0X0A0A.toShort()
const val SLAVE_GET_CUR_STATUS = 0X0A0C.toShort()

const val SLAVE_SET_MONO_MODE = 0X0A0B.toShort()
const val SLAVE_GET_STORED_STATION = 0X0A0D.toShort()
const val SLAVE_PLAY_SAVE_STATION = 0X0A0E.toShort()

const val SLAVE_GET_CD_LOADING_STATE = 0X0c01.toShort()
const val SLAVE_GET_CD_PLAYER_INFO = 0X0c02.toShort()

const val SLAVE_GET_CD_CURRENT_PLAYING_ID = 0X0c0b.toShort()
const val SLAVE_GET_CD_CURRENT_PLAYING_TITLE = 0X0c0c.toShort()
const val SLAVE_GET_CD_CURRENT_PLAYING_ARTIST = 0X0c0d.toShort()
const val SLAVE_GET_CD_CURRENT_PLAYING_ALBUM = 0X0c0e.toShort()
const val SLAVE_GET_CD_CURRENT_PLAYING_DURATION = 0X0c0f.toShort()
const val SLAVE_GET_CD_CURRENT_SEEK = 0X0c10.toShort()
const val SLAVE_GET_CD_CURRENT_LOOP = 0X0c11.toShort()
const val SLAVE_GET_CD_IS_PLAYING = 0X0c12.toShort()
const val SLAVE_GET_CD_FILE_COUNT = 0X0c0a.toShort()

const val SLAVE_SET_CD_PLAYING = 0X0c03.toShort()
const val SLAVE_NEXT_CD_LOOP = 0X0c04.toShort()

const val SLAVE_GET_DEVICE_LINK = 0X0104.toShort()


/**
 * With the leading zero dropped, 0Xb03, 0Xb04 and 0Xa07 equal 0x0B03, 0x0B04 and 0x0A07.
 */
const val SLAVE_GET_2LED = 0Xb03.toShort()
const val SLAVE_SET_2LED = 0Xb04.toShort()
const val SLAVE_AUTO_SCAN = 0Xa07.toShort()


/**
 * Module identifiers are single bytes.
 */
const val MODULE_ID_PLAYER_USB = 0x02.toByte()
const val MODULE_ID_BLUETOOTH = 0x03.toByte()
const val MODULE_ID_RADIO = 0x05.toByte()
const val MODULE_ID_AUX = 0x06.toByte()
const val MODULE_ID_CD = 0x07.toByte()
const val MODULE_ID_LINE_IN = 0x08.toByte()
const val MODULE_ID_NEW_USB = 0x09.toByte()
