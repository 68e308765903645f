/*
 * Wraps a server response listing versioned files for a model subid. Each entry carries the type,
 * version, size, download path, checksum and descriptions. String fields expose only nullable
 * setters that turn null into an empty string, so readers never see null. Entries sort newest
 * build first, and their display text is the version string.
 */
package com.telnevia.data.remote.entity

import cn.wandersnail.commons.base.interfaces.IText

class FileVerInfo : BaseResponse() {
    var result: List<Cell>? = null

    /**
     * Implementing IText lets an entry be shown wherever that interface's text is read, using the
     * version as its text.
     */
    class Cell : Comparable<Cell>, IText {
        /**
         * ID
         */
        var id = 0

        /**
         * 型号的subid
         */
        var subid = 0

        /**
         * 类型
         * 1: app
         * 2：固件asr
         * 3：固件bt
         */
        var type: String = ""
            /**
             * Public writes go through setType, which swaps null for an empty string; the same
             * pattern guards every String field below.
             */
            private set

        fun setType(value: String?) {
            type = value ?: ""
        }

        /**
         * 版本号名称
         */
        var productName: String = ""
            private set

        fun setProductName(value: String?) {
            productName = value ?: ""
        }

        /**
         * 版本号
         */
        var version: String = ""
            private set

        fun setVersion(value: String?) {
            version = value ?: ""
        }

        /**
         * 文件大小单位字节
         */
        var fileSize: Long = 0

        /**
         * 上传文件路径（可供下载的路径）
         */
        var localPath: String = ""
            private set

        fun setLocalPath(value: String?) {
            localPath = value ?: ""
        }

        /**
         * md5
         */
        var checkSum: String = ""
            private set

        fun setCheckSum(value: String?) {
            checkSum = value ?: ""
        }

        /**
         * 描述
         */
        var descEn: String = ""
            private set

        fun setDescEn(value: String?) {
            descEn = value ?: ""
        }

        var descCh: String = ""
            private set

        fun setDescCh(value: String?) {
            descCh = value ?: ""
        }

        /**
         * 是否当前正在使用的版本
         */
        var isActive = false

        /**
         * 上传的版本的时间戳
         */
        var build: Long = 0

        /**
         * 图片路径
         */
        var thumbnail: String = ""
            private set

        fun setThumbnail(value: String?) {
            thumbnail = value ?: ""
        }

        /**
         * 备注
         */
        var remark: Any? = null

        /**
         * Returns only the version, so two entries with equal versions display identically even if
         * other fields differ.
         */
        override fun getText() = version

        /**
         * Comparison is reversed (other against this), so sorting gives descending build; for
         * example, builds 5 and 9 end up as 9, 5.
         */
        override fun compareTo(other: Cell): Int {
            return other.build.compareTo(build)
        }

        /**
         * Only 1 maps to true; null, 0 or any other number leaves the entry inactive.
         */
        fun setIsActive(value: Int?) {
            isActive = value != null && value == 1
        }
    }
}
