package ai.sigl.mini

import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * The camera preview. Each NV21 preview frame is searched for a QR code, and the first code's
 * raw byte-mode payload goes to [onQrCode]. The camera is released when this leaves the screen.
 */
@Composable
@Suppress("DEPRECATION")
fun CameraScanner(modifier: Modifier, onQrCode: (ByteArray) -> Unit, onError: (String) -> Unit) {
    val camera = remember { runCatching { Camera.open() }.getOrNull() }
    DisposableEffect(camera) {
        if (camera == null) onError("Camera unavailable")
        var read = false
        // The preview size is read once, with the first frame, not for every frame.
        val size by lazy { camera!!.parameters.previewSize }
        camera?.setPreviewCallback { frame, _ ->
            if (!read) decodeQr(frame, size.width, size.height)?.let { read = true; onQrCode(it) }
        }
        onDispose { camera?.apply { setPreviewCallback(null); stopPreview(); release() } }
    }
    if (camera == null) return
    AndroidView({ context ->
        SurfaceView(context).apply {
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    runCatching { camera.setPreviewDisplay(holder); camera.startPreview() }
                }
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                // The preview is stopped when the camera is released.
                override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
            })
        }
    }, modifier)
}

private fun decodeQr(frame: ByteArray, width: Int, height: Int): ByteArray? = runCatching {
    val source = PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)
    val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))
    (result.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS) as List<*>).filterIsInstance<ByteArray>().reduce(ByteArray::plus)
}.getOrNull()
