/*
 * Each public call builds an intent and passes it to pick. pick opens a HiveUiActivity host that
 * starts the intent for a result in onCreate, hands the outcome to that call's callback at most
 * once, and then finishes. The camera and photo-picker callbacks take a bitmap or a uri and pass
 * it to encode. encode decodes uris with subsampling, scales, compresses and Base64-encodes the
 * picture. The chooser answers the raw uri instead. No state is shared between calls beyond each
 * host's own answered flag.
 */
package com.galvivo.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Gets a picture from the camera, the photo picker or a file chooser, through a transparent
 * HiveUiActivity that waits for the picking activity's result. The listener is called once, on
 * the main thread: success, -6 when the user cancels, -8 when no picture could be read.
 */
object HivePicture {

    interface HivePictureResultListener {
        /** [base64encodeString] is the picture in [outputFileType], Base64 without line breaks. */
        fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
    }

    interface ChooserResultListener {
        fun onChooserResult(result: ResultAPI, uri: Uri?)
    }

    /**
     * Compared in onActivityResult so that results of any other request the host sees are ignored.
     */
    private const val REQUEST_CODE_PICTURE = 29513

    /**
     * This is a getter, so every cancel gets a fresh ResultAPI.
     */
    private val cancelResult get() = ResultAPI(-6, ResultAPI.Code.SocialCancelGetPictureFromGallery)
    private fun failResult(message: String?) = ResultAPI(-8, ResultAPI.Code.SocialResponseFailGetPictureFromGallery, message)

    /** The camera answers with its preview bitmap, which is then scaled and encoded. */
    fun getPictureFromCamera(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        pick(Intent(MediaStore.ACTION_IMAGE_CAPTURE)) { activity, result, data ->
            @Suppress("DEPRECATION")
            val bitmap = data?.extras?.get("data") as? Bitmap
            when {
                // A cancel, or a failure to start the camera, is passed on unchanged; a success
                // without a bitmap becomes -8.
                !result.isSuccess -> listener.onHivePictureResult(result, null)
                bitmap == null -> listener.onHivePictureResult(failResult("no picture from camera"), null)
                else -> encode(activity, bitmap, null, maxLongSize, outputFileType, quality, listener)
            }
        }
    }

    fun getPictureFromPhotoPicker(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        // From Android 13 (TIRAMISU) on, the system photo picker is used; earlier versions use
        // ACTION_PICK on the external image store.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Intent(MediaStore.ACTION_PICK_IMAGES)
            else Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pick(intent) { activity, result, data ->
            val uri = data?.data
            when {
                !result.isSuccess -> listener.onHivePictureResult(result, null)
                uri == null -> listener.onHivePictureResult(failResult("no picture picked"), null)
                else -> encode(activity, null, uri, maxLongSize, outputFileType, quality, listener)
            }
        }
    }

    /** Answers the uri of the picked file as it is; the caller reads it. */
    fun getPictureFromChooser(listener: ChooserResultListener) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
        // Wrapped in a chooser so the person picks which app provides the file.
        pick(Intent.createChooser(intent, null)) { _, result, data ->
            val uri = data?.data
            // Only a success without a uri is turned into a failure; a cancel keeps its -6 result
            // with a null uri.
            if (result.isSuccess && uri == null) listener.onChooserResult(failResult("no file chosen"), null)
            else listener.onChooserResult(result, uri)
        }
    }

    private fun pick(pickIntent: Intent, onResult: (Activity, ResultAPI, Intent?) -> Unit) {
        val hostIntent = Intent().putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)
        HiveUiActivity.launch(Configuration.context, hostIntent, object : OnActivityLifecycle() {
            // Guards against a second answer. onActivityResult and then onDestroy both call
            // answer, and only the first reaches onResult.
            private var isAnswered = false

            private fun answer(activity: Activity, result: ResultAPI, data: Intent?) {
                if (isAnswered) return
                isAnswered = true
                onResult(activity, result, data)
            }

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // When the intent cannot be started, the error's message becomes a -8 result and
                // the host closes itself.
                activity.startActivityForResultCatching(pickIntent, REQUEST_CODE_PICTURE) {
                    answer(activity, failResult(it.message), null)
                    activity.finish()
                }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode != REQUEST_CODE_PICTURE) return
                // RESULT_OK means success; any other result code is reported as a cancel.
                answer(activity, if (resultCode == Activity.RESULT_OK) ResultAPI() else cancelResult, data)
                activity.finish()
            }

            override fun onDestroy(activity: Activity) {
                // Closed before the picking activity answered: counts as cancelled.
                answer(activity, cancelResult, null)
                super.onDestroy(activity)
            }
        })
    }

    /**
     * Scales the picture so that its longer side is at most [maxLongSize] (a smaller one keeps its
     * size) and compresses it as PNG, WEBP or, for any other type, JPEG at [quality].
     */
    private fun encode(
        context: Context, picture: Bitmap?, uri: Uri?, maxLongSize: Int, outputFileType: String, quality: Int,
        listener: HivePictureResultListener
    ) {
        try {
            // A camera bitmap is used as it is. Otherwise the uri is decoded, and a null decode
            // throws so that the catch reports -8.
            val source = picture ?: decode(context, uri!!, maxLongSize) ?: error("unreadable picture: $uri")
            val longSide = maxOf(source.width, source.height)
            // Scales only when maxLongSize is positive and smaller than the longer side. Example:
            // 4000x3000 with maxLongSize 1000 gives scale 0.25 and 1000x750, while maxLongSize 0
            // or 5000 keeps the bitmap as it is.
            val bitmap = if (maxLongSize in 1 until longSide) {
                val scale = maxLongSize.toFloat() / longSide
                // Each side is kept at 1 pixel or more, so a very thin picture still produces a
                // bitmap.
                Bitmap.createScaledBitmap(source, maxOf(1, (source.width * scale).toInt()), maxOf(1, (source.height * scale).toInt()), true)
            } else source
            val format = when (outputFileType.uppercase(Locale.ROOT)) {
                "PNG" -> Bitmap.CompressFormat.PNG
                @Suppress("DEPRECATION") "WEBP" -> Bitmap.CompressFormat.WEBP
                else -> Bitmap.CompressFormat.JPEG
            }
            val out = ByteArrayOutputStream()
            // Quality is clamped to 0..100; PNG compression ignores it.
            bitmap.compress(format, quality.coerceIn(0, 100), out)
            listener.onHivePictureResult(ResultAPI(), Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
        } catch (e: Exception) {
            LoggerImpl.w("[HivePicture] encode() e: $e")
            listener.onHivePictureResult(failResult(e.message), null)
        }
    }

    /** Decodes with the largest power-of-two subsampling that keeps the longer side at least [maxLongSize]. */
    private fun decode(context: Context, uri: Uri, maxLongSize: Int): Bitmap? {
        // The first pass reads only the dimensions; the stream is opened again for the real decode
        // because the first read consumed it.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        val longSide = maxOf(bounds.outWidth, bounds.outHeight)
        // Doubles the sample while one more halving still leaves the longer side at or above
        // maxLongSize. Example: with a longer side of 4000 and maxLongSize 1000, 4000/2 and 4000/4
        // pass and 4000/8=500 stops, so sample 4 decodes to about 1000 and encode then needs no
        // further scaling.
        while (maxLongSize > 0 && longSide / (sample * 2) >= maxLongSize) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }
}
