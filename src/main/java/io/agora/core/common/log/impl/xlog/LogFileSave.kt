/*
 * Appends log lines to rotating files in a per-tag subdirectory of the configured path. The
 * constructor copies the config and opens a file at once. writeLogAsync then queues each line on
 * the IO dispatcher, where a one-permit semaphore lets only one writeLog run at a time. Rotation
 * picks a non-full file, creates a new one, or replaces the oldest once the count limit is
 * reached. The limit is an AtomicLong, so changeMaxSize can update it from any thread.
 */
package io.agora.core.common.log.impl.xlog

import io.agora.core.common.log.IFcrChangeLogMaxSize
import io.agora.core.common.log.impl.LogManagerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicLong

/**
 * 日志文件保存
 */
class LogFileSave(config: LogManagerConfig
) : IFcrChangeLogMaxSize {

    /**
     * 最大日志文件的size
     **/
    private var maxLogFileSize: AtomicLong

    /**
     * 最大日志文件数量
     **/
    private var maxLogFileCount: Int

    /**
     * 日志文件路径
     **/
    private var logFilePath: String

    /**
     * 日志文件tag
     **/
    private var tag: String

    /***
     * 日志文件名称前缀
     **/
    private var logFilePrefix: String?

    /**
     * 日志后缀
     */
    private var logFileSuffix: String

    /**
     * 日志保存目录
     */
    private var logDirectory: File

    /**
     * 当前日志文件
     */
    private lateinit var logFile: File

    /**
     * 日志管道
     */
    private var fileChannel: FileChannel? = null

    /**
     * 写日志的信号量
     */
    private val writeSemaphore = Semaphore(1, true)

    // Runs the queued writes one at a time and in the order they were queued.
    private val writeDispatcher = Dispatchers.IO.limitedParallelism(1)

    init {
        logFilePath = config.logFilePath
        maxLogFileSize = AtomicLong(config.logMaxFileSize)
        maxLogFileCount = config.logMaxFileCount
        tag = config.tag
        logFilePrefix = config.logFilePrefix
        logFileSuffix = config.logFileSuffix
        logDirectory = File(logFilePath)
        initLogSystem()
    }

    /**
     * 获取保存日志的文件
     *
     * @return
     */
    @Synchronized
    private fun getSaveLogFile(): File {
        val fileDirectory = getSubdirectory()
        val files = fileDirectory.listFiles()

        //判断当前目录是否存在日志文件
        val noLogFile = files == null || files.isEmpty()
        //判断当前目录的日志文件是否都已写满
        var allFilesFull = false
        // A file counts as full once its length reaches the limit (>=), while writeLog only
        // reopens after the length exceeds it.
        if (!noLogFile) {
            allFilesFull = files!!.all { it.length() >= maxLogFileSize.get() }
        }

        //存在未写满的文件，或文件数量已达上限时，复用或替换已有文件
        if (!noLogFile && (!allFilesFull || files!!.size >= maxLogFileCount)) {
            //循环目录中的日志文件，返回第一个未写满的文件
            val fileList = mutableListOf<File>()
            // Files are checked in listFiles order, so the first non-full one is reused whatever
            // its age; reaching the end means every file is full and the count limit is reached.
            files?.forEach { file: File ->
                //小于最大限制大小的文件直接返回
                if (file.length() < maxLogFileSize.get()) {
                    return file
                }
                fileList.add(file)
            }
            //超过文件数量限制数量，删除最旧的
            val oldestFile = fileList.minBy { it.lastModified() }
            //删除文件
            oldestFile.delete()
            //新建日志文件
            val newLogFile = File(getLogFileName())
            // With the default limits, five files each at 512 KiB or more lead to the one with the
            // oldest lastModified being deleted and a new empty file being created.
            newLogFile.createNewFile()
            return newLogFile
        } else {
            //新建日志文件
            val newLogFile = File(getLogFileName())
            // Reached when the directory is empty, or when every file is full but fewer than
            // maxLogFileCount exist, for example three full files with a limit of five.
            newLogFile.createNewFile()
            return newLogFile
        }
    }

    /**
     * 获取日志存放的子目录
     * @return File
     */
    private fun getSubdirectory(): File {
        // The tag is lowercased with Locale.ROOT so the directory name does not depend on the
        // device locale; the directory is created on demand on every call.
        val subDirectoryPath = "$logDirectory${File.separator}${tag.lowercase(Locale.ROOT)}"
        val subDirectory = File(subDirectoryPath)
        if (!subDirectory.exists()) {
            subDirectory.mkdirs()
        }
        return subDirectory
    }

    /**
     * 获取日志文件名称
     *
     * @return
     */
    private fun getLogFileName(): String {
        // Yields prefix-timestamp.suffix inside the tag subdirectory; a null prefix shows up as
        // the text "null" through the string template.
        return "${getSubdirectory().absoluteFile}${File.separator}$logFilePrefix-${
            SimpleDateFormat("yyyyMMddHHmmss").format(Date())
        }.${logFileSuffix}"
    }

    @Synchronized
    private fun openLogFile(force: Boolean = false) {
        try {
            if (!logDirectory.exists()) {
                //创建文件夹
                logDirectory.mkdirs()
            }
            //获取要写入的日志文件
            logFile = getSaveLogFile()
            //关闭之前的fileChannel
            closeFileChannel()
            //生成fileChannel
            fileChannel = RandomAccessFile(logFile, "rw").channel.apply {
                // Positioning at the end makes every write append to whatever a reused file
                // already holds.
                position(size())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 初始化日志的初始化文件
     */
    private fun initLogSystem() {
        //创建打开日志文件
        openLogFile()
    }

    /**
     * 写入数据到文件
     */
    private fun writeLog(message: String) {
        //判断文件是否大于最大限制
        if (logFile.length() > maxLogFileSize.get()) {
            //打开日志文件
            openLogFile()
        } else if (!logFile.exists()) {
            // A deleted current file also triggers a reopen, which selects a file afresh through
            // getSaveLogFile.
            openLogFile()
        }
        //拼接消息加上换行符
        val logMessage: String = message + '\n'
        //将字符串转换为字节数组
        val data = logMessage.toByteArray()
        //创建ByteBuffer存储数据
        val byteBuffer = ByteBuffer.wrap(data)
        //写入数据到文件通道
        fileChannel?.write(byteBuffer)
    }

    /**
     * 异步写入文件
     * @param message String 日志消息
     */
    fun writeLogAsync(message: String) {
        // Returns at once; the write happens later on an IO thread, and any exception from it,
        // including one caused by a failed initial open, is printed rather than thrown.
        GlobalScope.launch(writeDispatcher) {
            //用信号量控制日志写入的时候避免多线程重复获取文件句柄
            writeSemaphore.acquire()
            try {
                //日志进行写入操作
                writeLog(message)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                //信号量释放
                writeSemaphore.release()
            }
        }
    }

    /**
     * 关闭fileChannel
     */
    private fun closeFileChannel() {
        fileChannel?.let {
            try {
                it.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 调整日志大小限制
     */
    override fun changeMaxSize(maxSize: Long?) {
        if (maxSize != null) {
            // A null size is ignored; the new limit applies from the next size check and does not
            // shorten existing files.
            maxLogFileSize.set(maxSize)
        }
    }
}
