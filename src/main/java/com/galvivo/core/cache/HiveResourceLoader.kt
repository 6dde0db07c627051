/*
 * Loads resources by URL through two caches, an in-memory LRU cache limited by byte count and a
 * disk directory under the app cache dir, both keyed by the SHA-256 hex of the URL. Load calls
 * wrap the URL, listener and handler in a HiveResourceRequestData on a shared concurrent deque,
 * and doWork calls work() on every HiveResourceWorker. readCache checks memory, then disk, copying
 * disk hits into memory, while writeCache stores to both. Disk usage is tracked in a running byte
 * total plus per-file access counts, and the least-read files are evicted once the total passes
 * the limit. delayed() raises a counter that isDelayed reports, and the workers are woken again
 * when the last pending delay ends.
 */
package com.galvivo.core.cache

import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import java.io.File
import java.security.MessageDigest
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object HiveResourceLoader {

    // ========= Resource Caching =========
    private val AVAILABLE_THREAD_COUNT = Runtime.getRuntime().availableProcessors()
    /**
     * One thread per processor; every coroutine launched here, including queue offers, delay
     * timers, access counting and cache writes, shares this pool with the workers.
     */
    private val dispatcher = Executors
        .newFixedThreadPool(AVAILABLE_THREAD_COUNT).asCoroutineDispatcher()
    /**
     * One eighth of the heap limit in bytes, e.g. a 256 MB max heap gives a 32 MB memory cache.
     */
    private val MEMORY_CACHE_MAX_SIZE = (Runtime.getRuntime().maxMemory() / 8)
    private val DISK_CACHE_MAX_SIZE = 128 * 1024L * 1024L          // 128 MB
    private val memoryCache = HiveLruCache(MEMORY_CACHE_MAX_SIZE.toInt())
    /**
     * With no initialized context the prefix is empty, so the path becomes the absolute
     * "/hiveresourceloader".
     */
    private val DISK_CACHE_PATH: String = (if (HiveCoreInitializer.isInitContextInitialized) HiveCoreInitializer.initContext.cacheDir.path else "") + "/hiveresourceloader"
    private val diskCacheDir = File(DISK_CACHE_PATH)
    /**
     * Set by the directory scan in init, raised by each disk write and lowered by recycling, which
     * then rescans.
     */
    private var diskCacheSize = 0L
    /**
     * Keyed by hashed file name: files found on a scan start at 0, each readCache adds 1, and
     * recycling resets a deleted file to 0; the eviction order comes from these counts.
     */
    internal val diskCacheAccessCount = ConcurrentHashMap<String, Int>()

    // ========= Task Queue =========
    private val workers = Array(AVAILABLE_THREAD_COUNT) { HiveResourceWorker(this, dispatcher) }
    /**
     * Typed as Queue but always built as a ConcurrentLinkedDeque, so Offer.First can push to the
     * head.
     */
    internal val taskQueue : Queue<HiveResourceRequestData> by lazy { ConcurrentLinkedDeque<HiveResourceRequestData>() }

    // ========= Worker Pause =========
    @Volatile
    internal var delayCount = 0
    private var isDelayed = false

    /**
     * Runs on first access to the object, after the properties above. An existing directory is
     * scanned to get its size and register untracked files, otherwise it is created; exceptions
     * are only logged.
     */
    init {
        Logger.d(
            """
            
            [HiveResourceLoader] Created.
            Available Thread Count: $AVAILABLE_THREAD_COUNT
            / Memory Cache Available: ${MEMORY_CACHE_MAX_SIZE / 1024 / 1024} MB
            
        """.trimIndent())
        // 캐시 디렉토리 생성
        try {
            if(diskCacheDir.exists()) {
                diskCacheSize = diskCacheSize(diskCacheDir)
            }else {
                diskCacheDir.mkdirs()
            }
            Logger.d("[HiveResourceLoader] Make disk cache dir success: $DISK_CACHE_PATH")
        }catch (e: Exception) {
            Logger.e("[HiveResourceLoader] Make disk cache dir failed: $e")
        }
    }

    // ========= Private Functions =========

    // Deletes the least accessed cache files until the disk cache is below 60 percent of its limit.
    private fun diskCacheRecycle() {
        Logger.d("[HiveResourceLoader] Disk cache size overflow. Now delete cache files.")
        // Sorting ascending by count puts the least-read files first, and toMap keeps that order,
        // e.g. a=5, b=0, c=2 deletes b, then c, then a.
        for ((key, _) in diskCacheAccessCount.toList().sortedBy { it.second }.toMap()) {
            try {
                val file = File("$DISK_CACHE_PATH/$key")
                if(file.exists()) {
                    val size = file.length()
                    file.delete()
                    // The key is kept at 0 rather than removed, so a file rewritten later starts
                    // its count afresh.
                    diskCacheAccessCount[key] = 0
                    diskCacheSize -= size
                    Logger.d("[HiveResourceLoader] Disk cache recycling. : $size")
                }
            } catch (e: Exception) {
                Logger.w("[HiveResourceLoader] DiskCacheRecycle failed: $e")
                continue
            }
            // With the 128 MB limit the loop stops once the total drops below 80,530,636.8 bytes
            // (60 percent); the check also runs after keys whose file no longer exists.
            if (diskCacheSize < DISK_CACHE_MAX_SIZE * 0.6) {
                break
            }
        }
        Logger.d("[HiveResourceLoader] Disk cache recycled. cache size: $diskCacheSize Byte")
        // diskCacheSize 다시 계산
        diskCacheSize = diskCacheSize(diskCacheDir)
    }

    /**
     * Recursively sums file lengths and, as a side effect, registers unknown names with count 0 so
     * files from earlier runs become eviction candidates; on an exception the partial sum is
     * returned.
     */
    private fun diskCacheSize(fileDir: File): Long {
        var size: Long = 0
        try {
            if (fileDir.isDirectory) {
                fileDir.listFiles()?.forEach { file ->
                    size += if (file.isDirectory) {
                        diskCacheSize(file)
                    } else {
                        // 접근 횟수가 없는 파일은 0 으로 등록
                        if (!diskCacheAccessCount.containsKey(file.name)) diskCacheAccessCount[file.name] = 0
                        file.length()
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("[HiveResourceLoader] Disk cache size error: $e")
        }
        Logger.d("[HiveResourceLoader] Disk cache size: $size (${size / 1024L / 1024L} MB)")
        return size
    }

    /**
     * Called after a request is queued and when the last delay ends.
     */
    internal fun doWork() {
        workers.forEach { worker -> worker.work() }
    }

    /**
     * Hashes the UTF-8 bytes of the string and appends two lowercase hex digits per byte, giving a
     * 64-character name used as both cache key and file name; returns null if hashing throws.
     */
    internal fun makeToSHA256(str: String): String? {
        return try {
            val bytes = MessageDigest.getInstance("SHA-256").apply {
                update(str.toByteArray())
            }.digest()
            var result = ""    // 최종적으로 반환할 string 값
            // bytes 를 돌면서 2자리의 16진수의 조합으로 변환해서 result 에 붙힌다.
            for (b in bytes) result += "%02x".format(b)
            result
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] makeToSHA256()\ne: ${e.message}")
            null
        }
    }

    // Offer.First places the request at the head of the queue.
    enum class Offer { First, OfferWork, OfferOnly }
    /**
     * All queueing happens in a coroutine on the pool, so the call returns before the request is
     * queued. A blank URL gets onLoadingFailed posted through the handler, which defaults to the
     * main thread, and nothing is queued.
     */
    private fun offerTaskQueue(offer : Offer = Offer.OfferWork, url: String, listener: HiveResourceLoadingListener?, handler: Handler = Handler(Looper.getMainLooper())) {
        CoroutineScope(dispatcher).launch {
            if (url.isBlank()) {
                handler.post {
                    listener?.onLoadingFailed(url, "loadImage url is empty")
                    Logger.w("[HiveResourceLoader] loadImage url is empty")
                }
                return@launch
            }
            if (offer == Offer.First) run{
                val data = HiveResourceRequestData(handler, url, listener)
                if (taskQueue is ConcurrentLinkedDeque<HiveResourceRequestData>) {
                    Logger.d("[HiveResourceLoader] loadImage first: $url")
                    (taskQueue as ConcurrentLinkedDeque<HiveResourceRequestData>).offerFirst(data)
                } else {
                    Logger.d("[HiveResourceLoader] loadImage: $url")
                    taskQueue.offer(data)
                }
                doWork()
            } else if(offer == Offer.OfferWork) {
                Logger.d("[HiveResourceLoader] loadImage: $url")
                val data = HiveResourceRequestData(handler, url, listener)
                // Uses the internal overload, which appends at the tail.
                offerTaskQueue(data)
                doWork()
            } else {
                Logger.d("[HiveResourceLoader] loadImage OfferOnly: $url")
                val data = HiveResourceRequestData(handler, url, listener)
                // Without doWork the request waits until a later call wakes the workers.
                offerTaskQueue(data)
            }
        }
    }

    /**
     * Returns null when the file is absent or the read throws; a successful read is copied into
     * memory so the next lookup skips the disk.
     */
    private fun readDiskCache(hashUrl: String, url: String) : ByteArray? {
        val file = File("$DISK_CACHE_PATH/$hashUrl")
        if(!file.exists()) {
            Logger.d("[HiveResourceLoader] not found disk cache file (not exception) : $url")
            return null
        }
        var byteArray: ByteArray? = null
        try {
            byteArray = file.readBytes()
            // 디스크에서 읽은 값을 메모리 캐시에도 저장한다.
            writeMemoryCache(hashUrl, byteArray)
        }catch (e: Exception) {
            Logger.w("[HiveResourceLoader] read file failed: $e")
        }
        return byteArray
    }

    private fun readMemoryCache(hashUrl: String) : ByteArray? {
        return memoryCache[hashUrl] ?: null
    }

    /**
     * The file and its parent directory are created first, and if that fails nothing is written.
     * Recycling runs only when the total already exceeds the limit, before this write is added.
     */
    internal fun writeDiskCache(url: String, hashUrl: String, data: ByteArray) {
        val file = File("$DISK_CACHE_PATH/$hashUrl")
        try {
            if(file.parentFile?.exists() == false) file.parentFile?.mkdirs()
            if(!file.exists()) file.createNewFile()
        }catch (e: Exception) {
            Logger.w("[HiveResourceLoader] create file failed: $e")
            return
        }
        if(diskCacheSize > DISK_CACHE_MAX_SIZE) {
            diskCacheRecycle()
        }
        try {
            file.writeBytes(data)
            diskCacheSize += data.size
            Logger.d("[HiveResourceLoader] write file cached: $url")
        }catch (e: Exception) {
            Logger.w("[HiveResourceLoader] write file failed: $e")
        }
    }

    /**
     * LruCache evicts least-recently-used entries once the summed byte sizes pass the limit.
     */
    internal fun writeMemoryCache(hashUrl: String, data: ByteArray) {
        memoryCache.put(hashUrl, data)
    }

    // ========= Worker Delay =========

    // Pauses the workers; they resume once every pending delay has ended.
    fun delayed(delayMillis: Long = Configuration.connectTimeoutSeconds * 1000L) {
        // Delays stack: two overlapping calls raise the count to 2, and the workers resume only
        // when the second one ends.
        val count = synchronized(this) { ++delayCount }
        Logger.d("[HiveResourceLoader] delayed. ($delayMillis millis) / Count: $count")
        CoroutineScope(dispatcher).launch {
            delay(delayMillis)
            // Locks on the object by name because inside launch "this" is the coroutine scope, not
            // the loader.
            val remaining = synchronized(this@HiveResourceLoader) { --delayCount }
            Logger.d("[HiveResourceLoader] delay end. / Count: $remaining")
            if(remaining <= 0) doWork()
        }
    }
    internal fun isDelayed() = delayCount > 0

    // ========= Loading and Caching =========

    fun loadResource(url: String, listener: HiveResourceLoadingListener?, handler: Handler = Handler(Looper.getMainLooper())) {
        offerTaskQueue(Offer.OfferWork, url, listener, handler)
    }

    // first : it is the same as when offer == first
    fun loadResourceFirst(url: String, listener: HiveResourceLoadingListener?, handler: Handler = Handler(Looper.getMainLooper())) {
        offerTaskQueue(Offer.First, url, listener, handler)
    }

    /**
     * Returns cached bytes at once; on a miss it returns null and queues a request with no
     * listener, without waking the workers.
     */
    fun loadResourceImmediately(url: String): ByteArray? {
        // 일단 캐시 있으면 가져올담에 캐시 없으면 offer 박아놓고 언젠간 받게끔 하면 되잖슴
        val bytes = readCache(url)
        if (bytes == null) offerTaskQueue(Offer.OfferOnly, url, null)
        return bytes
    }

    internal fun offerTaskQueue(requestData: HiveResourceRequestData) {
        taskQueue.offer(requestData)
    }

    internal fun peekTaskQueue() : HiveResourceRequestData? {
        return taskQueue.peek()
    }

    internal fun pollTaskQueue() : HiveResourceRequestData? {
        return taskQueue.poll()
    }

    /**
     * Blank URLs and failed hashes return null; otherwise memory is checked before disk.
     */
    internal fun readCache(url: String): ByteArray? {
        if(url.isBlank()) return null
        // 해쉬를 돌려가지고 그 이름을 키로 하여 조회한다.
        val hashUrl = makeToSHA256(url)
        if (hashUrl.isNullOrBlank()) {
            Logger.w("[HiveResourceLoader] readDiskCache invalid hash string: $hashUrl")
            return null
        }
        // The access count is updated in a separate coroutine, so it may land after this returns
        // and is counted even on a miss.
        CoroutineScope(dispatcher).launch {
            diskCacheAccessCount[hashUrl] = if(diskCacheAccessCount[hashUrl] == null) 1 else (diskCacheAccessCount[hashUrl]!!.toInt() + 1)
        }
        // 메모리 캐시부터 조회
        readMemoryCache(hashUrl)?.let { return it }
        return readDiskCache(hashUrl, url)
    }

    /**
     * Runs entirely on the pool, silently dropping blank URLs or null data; memory is written
     * before disk, so an immediate readCache can hit memory before the file exists.
     */
    internal fun writeCache(url: String, data: ByteArray?) {
        CoroutineScope(dispatcher).launch {
            if (url.isBlank() or(data == null)) return@launch
            val hashUrl = makeToSHA256(url)
            if (hashUrl.isNullOrBlank()) {
                Logger.w("[HiveResourceLoader] writeDiskCache invalid hash string: $hashUrl")
                return@launch
            }
            writeMemoryCache(hashUrl, data!!)
            writeDiskCache(url, hashUrl, data)
        }
    }

    /**
     * Sizing entries by array length makes maxSize a byte budget rather than an entry count.
     */
    private class HiveLruCache(maxSize: Int) : LruCache<String, ByteArray>(maxSize) {
        override fun sizeOf(key: String, value: ByteArray): Int {
            return value.size
        }
    }

}
