/*
 * Shows a camera scanning screen. CameraX binds a back-camera preview and an image analysis
 * stream. Each frame goes through ScannerService with an ML Kit client limited to Data Matrix and
 * QR, and each accepted code is passed to DocsViewModel.handleSmartScan. The view model's uiState
 * supplies the message for a result card, and its scanEvents drive the success and error sounds.
 * While the card is visible, frames are dropped, so scanning resumes only after the card
 * auto-closes (auto-add mode, 3 s) or is closed by hand.
 */
package com.garterex.marking.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.garterex.marking.R
import com.garterex.marking.data.DocsViewModel
import com.garterex.marking.data.ScanEvent
import com.garterex.marking.data.UiState
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import kotlinx.coroutines.launch

/**
 * Draws over the preview: four translucent rectangles leave a clear window, a white outline and a
 * pulsing red crosshair mark it, and green corner brackets surround qrBox when showQrBrackets is
 * true, a box is given and imageSize is non-zero. qrBox is in analysis-frame pixels, not canvas
 * pixels.
 */
@Composable
fun ScannerOverlay(
    modifier: Modifier = Modifier,
    imageSize: Size,
    qrBox: Rect?,
    showQrBrackets: Boolean
) {
    val overlayColor = Color.Black.copy(alpha = 0.5f)
    val frameColor = Color.White
    val centerColor = Color.Red
    val infiniteTransition = rememberInfiniteTransition(label = "scanner_transition")
    // The alpha runs from 0.2 to 0.8 over 1000 ms and then back, so one full pulse takes 2 s. Only
    // the crosshair uses it.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.8f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scanner_alpha"
    )

    Canvas(modifier = modifier.fillMaxSize()) {
        val canvasWidth = size.width
        val canvasHeight = size.height

        // Both window sides are derived from the canvas width, so the window always keeps a 2:3
        // shape. For example, a 1000x2000 canvas gives an 800x1200 window at left 100, top 400,
        // right 900, bottom 1600.
        val frameWidth = canvasWidth * 0.8f
        val frameHeight = canvasWidth * 1.2f
        val frameLeft = (canvasWidth - frameWidth) / 2
        val frameTop = (canvasHeight - frameHeight) / 2
        val frameRight = frameLeft + frameWidth
        val frameBottom = frameTop + frameHeight

        // The four shading rectangles tile everything outside the window: a full-width top strip,
        // left and right strips at window height, and a full-width bottom strip.
        drawRect(
            color = overlayColor,
            size = androidx.compose.ui.geometry.Size(canvasWidth, frameTop)
        )
        drawRect(
            color = overlayColor,
            topLeft = Offset(0f, frameTop),
            size = androidx.compose.ui.geometry.Size(frameLeft, frameHeight)
        )
        // The width frameLeft equals canvasWidth minus frameRight, because the window is centered
        // horizontally.
        drawRect(
            color = overlayColor,
            topLeft = Offset(frameRight, frameTop),
            size = androidx.compose.ui.geometry.Size(frameLeft, frameHeight)
        )
        drawRect(
            color = overlayColor,
            topLeft = Offset(0f, frameBottom),
            size = androidx.compose.ui.geometry.Size(canvasWidth, canvasHeight - frameBottom)
        )

        drawRect(
            color = frameColor,
            topLeft = Offset(frameLeft, frameTop),
            size = androidx.compose.ui.geometry.Size(frameWidth, frameHeight),
            style = Stroke(width = 2.dp.toPx())
        )

        val centerLineStrokeWidth = 2.dp.toPx()
        val centerX = frameLeft + frameWidth / 2
        val centerY = frameTop + frameHeight / 2

        // The crosshair lines cross the whole window through its center and share the pulsing
        // alpha.
        drawLine(
            color = centerColor.copy(alpha = alpha),
            start = Offset(centerX, frameTop),
            end = Offset(centerX, frameBottom),
            strokeWidth = centerLineStrokeWidth
        )
        drawLine(
            color = centerColor.copy(alpha = alpha),
            start = Offset(frameLeft, centerY),
            end = Offset(frameRight, centerY),
            strokeWidth = centerLineStrokeWidth
        )
        // A zero imageSize means no frame has arrived yet. The guard skips the brackets then,
        // which also avoids dividing by zero in the scale.
        if (showQrBrackets && qrBox != null && imageSize.width > 0 && imageSize.height > 0) {
            // Пересчёт координат кадра в координаты холста (заполнение с центрированием)
            val scaleX = size.width / imageSize.width.toFloat()
            val scaleY = size.height / imageSize.height.toFloat()
            // The larger scale fills the canvas and centers the frame, cropping it as the preview's
            // default fill-center does. For example, a 480x640 frame on a 1080x1920 canvas gives
            // scaleX 2.25 and scaleY 3.0, so scale is 3.0. That gives offsetX (1080 - 1440) / 2 =
            // -180 and offsetY 0, so a box left of 100 maps to 120.
            val scale = maxOf(scaleX, scaleY)
            val offsetX = (size.width - imageSize.width * scale) / 2
            val offsetY = (size.height - imageSize.height * scale) / 2
            val left = qrBox.left * scale + offsetX
            val top = qrBox.top * scale + offsetY
            val right = qrBox.right * scale + offsetX
            val bottom = qrBox.bottom * scale + offsetY
            // Each corner gets two 20 dp arms drawn inward from the corner point along its two
            // edges, in 3 dp green strokes.
            val bracket = 20.dp.toPx()
            val strokeWidth = 3.dp.toPx()
            val color = Color.Green
            // Верхний левый
            drawLine(color, Offset(left, top), Offset(left + bracket, top), strokeWidth)
            drawLine(color, Offset(left, top), Offset(left, top + bracket), strokeWidth)
            // Верхний правый
            drawLine(color, Offset(right, top), Offset(right - bracket, top), strokeWidth)
            drawLine(color, Offset(right, top), Offset(right, top + bracket), strokeWidth)
            // Нижний левый
            drawLine(color, Offset(left, bottom), Offset(left + bracket, bottom), strokeWidth)
            drawLine(color, Offset(left, bottom), Offset(left, bottom - bracket), strokeWidth)
            // Нижний правый
            drawLine(color, Offset(right, bottom), Offset(right - bracket, bottom), strokeWidth)
            drawLine(color, Offset(right, bottom), Offset(right, bottom - bracket), strokeWidth)
        }
    }
}
/**
 * Delegates frame decoding to ScannerService.process. The callback receives the decoded string.
 */
private fun processImageProxy(scanner: BarcodeScanner, imageProxy: ImageProxy, onCodeScanned: (String) -> Unit) {
    ScannerService.process(scanner, imageProxy, onCodeScanned)
}

/**
 * Returns the largest ImageAnalysis output size with an exact 4:3 ratio on the camera matched by
 * the selector. It returns null when no camera matches or no stream map or sizes exist. With null,
 * the callers leave the target resolution at the CameraX default.
 */
private fun chooseMax4x3Resolution(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>, cameraSelector: CameraSelector): android.util.Size? {
    // The only caller runs inside the future's listener, so the future is already complete there
    // and get() returns at once.
    val cameraProvider = cameraProviderFuture.get()
    // The selector is applied to a one-element list to test whether this single camera matches it.
    val camera = cameraProvider.availableCameraInfos.firstOrNull { cameraSelector.filter(listOf(it)).isNotEmpty() } ?: return null
    val chars = androidx.camera.camera2.interop.Camera2CameraInfo.extractCameraCharacteristics(camera)
    val map = chars.get(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return null
    val sizes = map.getOutputSizes(ImageAnalysis::class.java) ?: return null
    // The 4:3 test stays in integers. 4000x3000 passes (12000 == 12000) and 1920x1080 fails (4320
    // vs 5760). The area is compared as Long, e.g. 12,000,000 for 4000x3000.
    return sizes.filter { it.width > 0 && it.height > 0 && it.height * 4 == it.width * 3 }.maxByOrNull { it.width.toLong() * it.height }
}

/**
 * Hosts the scanner for one document and product. docId and gtin are forwarded on every
 * handleSmartScan call, together with the session code list seeded from scannedCodesInitial.
 * onClose is called by the back arrow, the Done button and a denied camera permission.
 */
@Composable
fun ScannerScreen(
    title: String = "Сканирование",
    productName: String,
    docId: String,
    viewModel: DocsViewModel,
    gtin: String? = null,
    scannedCodesInitial: List<String> = emptyList(),
    onClose: () -> Unit,
) {
    // message is re-derived from uiState on every recomposition. Only Success and Error carry one,
    // and a null message keeps the result card hidden.
    val ui by viewModel.uiState.collectAsState()
    val currentCode = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    // The PreviewView is created once and used both by the AndroidView factory and as the preview
    // surface provider. Recomposition therefore never makes a second view.
    val previewView = remember { PreviewView(context) }
    // Both sounds are loaded once, under the keys that the scanEvents collector later plays.
    val soundManager = remember { SoundManager(context).apply {
        load(R.raw.success, "success")
        load(R.raw.error, "error")
    } }
    // The camera is set only after a successful bind. The torch and zoom effects and the flash
    // button's enabled state all read it.
    val camera = remember { mutableStateOf<androidx.camera.core.Camera?>(null) }
    val scannedCodes = remember { mutableStateOf((scannedCodesInitial).toMutableList()) }
    val isFlashlightOn = remember { mutableStateOf(false) }
    val zoomRatio = remember { mutableStateOf(1f) }
    val isAutoAddEnabled = remember { mutableStateOf(true) }
    val isMuted = remember { mutableStateOf(false) }
    val hasCameraPermission = remember { mutableStateOf(false) }
    // Holds the last accepted code and its time for the repeat filter in onCodeScanned.
    val lastScannedCode = remember { mutableStateOf<String?>(null) }
    val lastScannedTime = remember { mutableStateOf(0L) }
    val minIntervalMs = 800L
    val showQrBrackets = remember { mutableStateOf(false) }
    // bracketQrBox is in analysis-frame coordinates. imageSize records that frame's dimensions,
    // starting at 0x0 so the overlay draws no brackets before the first frame.
    val bracketQrBox = remember { mutableStateOf<android.graphics.Rect?>(null) }
    val imageSize = remember { mutableStateOf(Size(0, 0)) }
    // showResultCard controls both the card and the analyzer, which skips decoding while it is
    // true.
    val showResultCard = remember { mutableStateOf(false) }
    // Holds the pending auto-close coroutine, so that a new message or the close button can cancel
    // it.
    val autoCloseJob = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    val message = when (ui) {
        is UiState.Success -> (ui as UiState.Success).message
        is UiState.Error -> (ui as UiState.Error).message
        else -> null
    }

    // The client is built once and reused for every frame, with only Data Matrix and QR enabled.
    val scanner = remember {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_QR_CODE)
            .build()
        BarcodeScanning.getClient(options)
    }
    // A single thread runs the analyzer, so frames are analyzed one at a time and in order.
    val cameraExecutor = remember { java.util.concurrent.Executors.newSingleThreadExecutor() }
    // Leaving the screen ends analysis: its thread stops, the client is closed and the sounds are
    // released. A new visit builds them again.
    DisposableEffect(Unit) {
        onDispose {
            cameraExecutor.shutdown()
            scanner.close()
            soundManager.release()
        }
    }

    // A code is accepted when it differs from the last accepted one, or when at least
    // minIntervalMs has passed since that acceptance.
    val onCodeScanned: (String) -> Unit = { code ->
        val box = ScannerService.lastBarcodeBox
        val now = System.currentTimeMillis()
        // Повтор того же кода в пределах minIntervalMs игнорируется
        if (code != lastScannedCode.value || now - lastScannedTime.value >= minIntervalMs) {
            lastScannedCode.value = code
            lastScannedTime.value = now
            // The box is read from ScannerService.lastBarcodeBox when the code arrives. Storing it
            // restarts the one-second bracket effect below.
            bracketQrBox.value = box
            showQrBrackets.value = true
            currentCode.value = code
            // Both branches show the card, which pauses analysis, and differ only in the last
            // handleSmartScan argument. The manual branch clears the old ui state first, so the
            // card waits for the new message.
            if (isAutoAddEnabled.value) {
                viewModel.handleSmartScan(docId, code, gtin, scannedCodes.value, true)
                showResultCard.value = true
            } else {
                viewModel.resetUiState()
                viewModel.handleSmartScan(docId, code, gtin, scannedCodes.value, false)
                showResultCard.value = true
            }
        }
    }

    // Collects for the life of the screen. isMuted is read when each event arrives, so the mute
    // toggle takes effect at once. Event kinds other than Success and Error make no sound.
    LaunchedEffect(Unit) {
        viewModel.scanEvents.collect { event ->
            if (!isMuted.value) {
                when (event) {
                    is ScanEvent.Success -> soundManager.play("success")
                    is ScanEvent.Error -> soundManager.play("error")
                    else -> Unit
                }
            }
        }
    }

    fun addCodeToSession(code: String) {
        if (!scannedCodes.value.contains(code)) {
            scannedCodes.value = scannedCodes.value.toMutableList().apply { add(code) }
        }
    }

    // Clearing the card also re-enables frame analysis, and resetting the ui state turns message
    // back to null.
    fun resetScanState() {
        autoCloseJob.value?.cancel()
        autoCloseJob.value = null
        currentCode.value = null
        showResultCard.value = false
        viewModel.resetUiState()
    }

    // Re-runs whenever the message, the auto-add switch or the card visibility changes. The delay
    // is launched in the effect's own scope, so a key change cancels a pending timer as well. With
    // auto-add off, no timer starts and the card stays until it is closed by hand.
    LaunchedEffect(message, isAutoAddEnabled.value, showResultCard.value) {
        // Управляем авто-закрытием только если карточка активна (показывается)
        if (isAutoAddEnabled.value && message != null && showResultCard.value) {
            // A success in auto-add mode means the code was stored: the session counter takes it.
            if (ui is UiState.Success) currentCode.value?.let { addCodeToSession(it) }
            autoCloseJob.value?.cancel()
            autoCloseJob.value = launch {
                kotlinx.coroutines.delay(3000)
                resetScanState()
            }
        }
    }

    // A granted permission sets the flag that starts camera binding. A refusal closes the screen.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if(isGranted) hasCameraPermission.value = true else onClose()
    }
    // Авто-сброс подсветки через 1 секунду (только если есть рамка кода)
    LaunchedEffect(bracketQrBox.value) {
        // Clearing the box at the end restarts this effect with null, which does nothing. Each
        // newly stored box restarts the timer, so the brackets stay for one second after the
        // latest box.
        if (bracketQrBox.value != null) {
            showQrBrackets.value = true
            kotlinx.coroutines.delay(1000)
            showQrBrackets.value = false
            bracketQrBox.value = null
        }
    }
    // Runs once on first composition. The permission dialog appears only when the camera
    // permission is not already granted.
    LaunchedEffect(Unit) { 
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        } else {
            hasCameraPermission.value = true
        }
    }
    // Both effects also key on the camera, so a torch state or zoom chosen before binding is
    // applied once the camera exists.
    LaunchedEffect(isFlashlightOn.value, camera.value) { camera.value?.cameraControl?.enableTorch(isFlashlightOn.value) }
    LaunchedEffect(zoomRatio.value, camera.value) { camera.value?.cameraControl?.setZoomRatio(zoomRatio.value) }

    // Binds only after permission is granted, and rebinds if the lifecycle owner changes.
    LaunchedEffect(hasCameraPermission.value, lifecycle) {
        if (hasCameraPermission.value) {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
            // The listener runs on the main executor, so binding and the writes to camera state
            // happen on the main thread.
            cameraProviderFuture.addListener({
                val cameraProvider = cameraProviderFuture.get()
                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                // The same 4:3 resolution goes to preview and analysis, so both streams share one
                // aspect ratio.
                val resolution = chooseMax4x3Resolution(cameraProviderFuture, cameraSelector)
                val preview = Preview.Builder().apply { resolution?.let { setTargetResolution(it) } }.build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                // Rotated output makes frames arrive upright, so the width and height stored in
                // imageSize follow the display orientation the overlay maps into. KEEP_ONLY_LATEST
                // drops frames that arrive while one is still being analyzed.
                val imageAnalysis = ImageAnalysis.Builder().apply { resolution?.let { setTargetResolution(it) } }
                    .setOutputImageRotationEnabled(true)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                // imageSize is written only when the dimensions change, not on every frame.
                imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy ->
                    if (imageSize.value.width != imageProxy.width || imageSize.value.height != imageProxy.height) {
                        imageSize.value = Size(imageProxy.width, imageProxy.height)
                    }
                    // CameraX delivers the next frame only after the current one is closed. While
                    // the card is shown, each frame is therefore closed here without decoding.
                    if (!showResultCard.value) {
                        processImageProxy(scanner, imageProxy, onCodeScanned)
                    } else {
                        imageProxy.close()
                    }
                }
                try {
                    // Unbinding first clears earlier use cases from this provider, so a re-run of
                    // the effect does not bind twice. If binding throws, the trace is printed and
                    // camera stays null, which keeps the torch button disabled.
                    cameraProvider.unbindAll()
                    camera.value = cameraProvider.bindToLifecycle(
                        lifecycle,
                        cameraSelector,
                        preview,
                        imageAnalysis
                    )
                } catch (exception: Exception) { 
                    exception.printStackTrace() 
                }
            }, ContextCompat.getMainExecutor(context))
        }
    }

    androidx.compose.material3.Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    Switch(
                        checked = isAutoAddEnabled.value,
                        onCheckedChange = { isAutoAddEnabled.value = it },
                        thumbContent = {
                            if (isAutoAddEnabled.value) { Icon(Icons.Filled.Done, "Авто + ", Modifier.size(SwitchDefaults.IconSize)) }
                        }
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                }
            )
        }
    ) { pad ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
        ) {
            // Hosts the remembered PreviewView that the preview use case renders into.
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            
            // Наименование товара (2 строки)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(start = 16.dp, top = 4.dp, end = 16.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                // A dark translucent badge shows the product name, cut to two lines with an
                // ellipsis.
                androidx.compose.material3.Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = Color.Black.copy(alpha = 0.7f),
                    tonalElevation = 6.dp,
                    shadowElevation = 8.dp,
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color.White.copy(alpha = 0.3f))
                ) {
                    Text(
                        text = productName,
                        modifier = Modifier
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color.White,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }
            }
            // Об'єднаний оверлей сканування
            ScannerOverlay(
                modifier = Modifier.fillMaxSize(),
                imageSize = imageSize.value,
                qrBox = bracketQrBox.value,
                showQrBrackets = showQrBrackets.value
            )
            // The counter shows the size of the session code list and is hidden while the list is
            // empty. The weighted spacer pushes the controls to the bottom.
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (scannedCodes.value.isNotEmpty()) { Text("Добавлено: ${scannedCodes.value.size} шт.", color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(16.dp)) }
                Spacer(modifier = Modifier.weight(1f))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The torch button is enabled only when the bound camera reports a flash unit.
                    IconButton(onClick = { isFlashlightOn.value = !isFlashlightOn.value }, enabled = camera.value?.cameraInfo?.hasFlashUnit() == true) {
                        Icon(if (isFlashlightOn.value) Icons.Filled.FlashOn else Icons.Filled.FlashOff, "Фонарик", tint = Color.White)
                    }
                    IconButton(onClick = { isMuted.value = !isMuted.value }) {
                        Icon(if (isMuted.value) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp, "Звук", tint = Color.White)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The maximum zoom falls back to 5 until the bound camera reports a zoom
                        // state.
                        val maxZoom = camera.value?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 5f
                        // Zoom moves in 0.5 steps, clamped to 1 at the bottom and maxZoom at the
                        // top. For example, with a maximum of 4.8, pressing + at 4.5 gives 4.8
                        // rather than 5.0.
                        Button(onClick = { zoomRatio.value = (zoomRatio.value - 0.5f).coerceAtLeast(1f) }, enabled = zoomRatio.value > 1f) { Text("-") }
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(text = "Зум: ${"%.1f".format(zoomRatio.value)}x", modifier = Modifier.width(70.dp), textAlign = TextAlign.Center)
                        Spacer(modifier = Modifier.width(12.dp))
                        Button(onClick = { zoomRatio.value = (zoomRatio.value + 0.5f).coerceAtMost(maxZoom) }, enabled = zoomRatio.value < maxZoom) { Text("+") }
                    }
                }
                // Done calls onClose, the same as the back arrow.
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth().padding(16.dp)) { Text("Готово", fontSize = 16.sp) }
            }
            // Всплывающая карточка результата сканирования
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 16.dp), contentAlignment = Alignment.BottomCenter) {
                // The card needs both the flag and a message. Right after a manual scan it stays
                // hidden until the view model posts a new message, although analysis is already
                // paused.
                AnimatedVisibility(
                    visible = showResultCard.value && message != null,
                    enter = slideInVertically(initialOffsetY = { it }) + androidx.compose.animation.fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { it }) + androidx.compose.animation.fadeOut()
                ) {
                    Card(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface
                        )
                    ) {
                        Row(
                            modifier = Modifier
                                .padding(16.dp)
                                .fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The text after "Status:" is trimmed and picks the icon and tint. For
                            // example, "... Status: Warning x" gives "Warning x", which means the
                            // Warning icon in the error color. A message without the marker gives
                            // null, which means Info in onSurface.
                            Icon(
                                imageVector = getStatusIcon(if (message != null && message.contains("Status:")) message.substringAfter("Status:").trim() else null),
                                contentDescription = null,
                                tint = getStatusColor(if (message != null && message.contains("Status:")) message.substringAfter("Status:").trim() else null),
                                modifier = Modifier.size(24.dp)
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                            // Вертикальная компоновка контента в колонке
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The placeholder appears when currentCode has already been
                                // cleared.
                                Text(
                                    text = currentCode.value ?: "Код не определен",
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 2,
                                    textAlign = TextAlign.Start
                                )
                                if (message != null && message.contains("Status:")) {
                                    val status = message.substringAfter("Status:").trim()
                                    Spacer(modifier = Modifier.height(4.dp))
                                    Text(
                                        text = status,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = getStatusColor(status),
                                        fontWeight = FontWeight.Medium,
                                        textAlign = TextAlign.Start
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.width(8.dp))
                            // Кнопка закрытия карточки
                            IconButton(
                                onClick = {
                                    autoCloseJob.value?.cancel()
                                    autoCloseJob.value = null
                                    currentCode.value = null
                                    showResultCard.value = false
                                    viewModel.resetUiState()
                                },
                                modifier = Modifier.size(24.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Close,
                                    contentDescription = "Закрыть",
                                    modifier = Modifier.size(18.dp),
                                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The checks are case-sensitive substring tests. "Check" is tested first, so a status containing
 * both words gets the check icon.
 */
@Composable internal fun getStatusIcon(status: String?): ImageVector = when {
    status?.contains("Check") == true -> Icons.Filled.CheckCircle
    status?.contains("Warning") == true -> Icons.Filled.Warning
    else -> Icons.Filled.Info
}
/**
 * Mirrors getStatusIcon: "Check" maps to primary and "Warning" to error, with the same precedence
 * and the same null handling.
 */
@Composable internal fun getStatusColor(status: String?): Color = when {
    status?.contains("Check") == true -> MaterialTheme.colorScheme.primary
    status?.contains("Warning") == true -> MaterialTheme.colorScheme.error
    else -> MaterialTheme.colorScheme.onSurface
}
