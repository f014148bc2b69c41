/*
 * Turns a bitmask of media kinds into a MediaStore media_type selection string, where value 1
 * means image, 4 means audio and 2 means video.
 */
package app.media

import android.provider.MediaStore

/**
 * 媒体类型标志工具方法
 */
object MediaTypeFlags {

    /**
     * 判断是否包含bit4标志（音频）
     */
    fun hasBit4(flags: Int): Boolean = (flags and (1 shl 2)) == (1 shl 2)

    /**
     * 判断是否包含bit1标志（图片）
     */
    fun hasBit1(flags: Int): Boolean = (flags and (1 shl 0)) == (1 shl 0)

    /**
     * 判断是否包含bit2标志（视频）
     */
    fun hasBit2(flags: Int): Boolean = (flags and (1 shl 1)) == (1 shl 1)

    /**
     * A bit counts as present only when every bit in bits is set in flags.
     */
    private fun hasBits(flags: Int, bits: Int): Boolean = (flags and bits) == bits

    /**
     * 根据标志生成 media_type 查询条件
     */
    fun describeTypes(flags: Int): String {
        val mediaTypes = mutableListOf<Int>()

        if (hasBits(flags, 1)) {
            // 图片
            mediaTypes.add(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
        }
        if (hasBits(flags, 4)) {
            // 音频
            mediaTypes.add(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
        }
        if (hasBits(flags, 2)) {
            // 视频
            mediaTypes.add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        }

        // For example, flags 5 gives "( media_type = 1 OR media_type = 2 )", since image is added
        // before audio.
        val typeConditions = mediaTypes.joinToString(" OR ") { type ->
            "media_type = $type"
        }

        // When no known bit is set, the list is empty and the result is "(  )".
        return "( $typeConditions )"
    }

}
