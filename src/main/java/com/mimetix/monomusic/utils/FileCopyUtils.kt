package com.mimetix.monomusic.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object FileCopyUtils {
    /**
     * 将从外部 Uri 读取的流复制到应用内部存储，并返回指向该文件的 file:// Uri 字符串
     */
    fun copyFileToInternal(context: Context, sourceUri: Uri, subDir: String, fileName: String): String? {
        try {
            val targetDir = File(context.filesDir, subDir)
            // If the folder cannot be created, opening the file below throws and the method
            // returns null.
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            val targetFile = File(targetDir, fileName)
            
            // An existing file of the same name is overwritten; when the resolver gives no stream,
            // nothing is copied but the Uri is still returned.
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
            
            // 返回 file:// 格式的 Uri
            return Uri.fromFile(targetFile).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 保存文本内容到内部存储，并返回 Uri
     */
    fun saveTextToInternal(context: Context, text: String, subDir: String, fileName: String): String? {
        try {
            val targetDir = File(context.filesDir, subDir)
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            val targetFile = File(targetDir, fileName)
            // Replaces any earlier content, encoding the text as UTF-8.
            targetFile.writeText(text)
            return Uri.fromFile(targetFile).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
