/*
 * Connects a WebView page's media permission requests and file inputs to Android activity
 * launchers, sharing progress with the hosting composable through MutableState holders. A
 * permission request is granted at once when the mapped runtime permissions are already held;
 * otherwise it is parked and the system dialog is launched. A file input is answered either by a
 * direct photo or video capture, when the input asks for capture, or by a chooser that combines a
 * content picker with capture options. Whenever camera permission is missing, the intent to run is
 * parked in pendingCameraIntent before the permission launcher starts, and cameraImageUri holds
 * the photo destination.
 */
package com.zoho.iot.sigmaextenstion

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class SigmaExtensionWebChromeClient(
    private val webCameraPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val pendingWebPermissionRequest: MutableState<PermissionRequest?>,
    private val fileChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val fileUploadCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val cameraImageUri: MutableState<Uri?>,
    private val pendingCameraIntent: MutableState<Intent?>
) : WebChromeClient() {
    /**
     * Copies page console output into Logcat with its level, then leaves the return value to the
     * default handling.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            Log.d("SigmaExtensionUi", "JS Console: [${it.messageLevel()}] ${it.message()}")
        }
        return super.onConsoleMessage(consoleMessage)
    }

    /**
     * Only camera and microphone map to runtime permissions. A request for any other resource alone
     * is denied.
     */
    override fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) return
        
        val neededPermissions = mutableListOf<String>()
        // Example: a request for video and audio capture yields [CAMERA, RECORD_AUDIO].
        for (resource in request.resources) {
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> neededPermissions.add(Manifest.permission.CAMERA)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> neededPermissions.add(Manifest.permission.RECORD_AUDIO)
            }
        }

        if (neededPermissions.isEmpty()) {
            request.deny()
            return
        }

        val hasAllPermissions = neededPermissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

        if (hasAllPermissions) {
            // Grants the resources exactly as the page listed them, not only the ones that were
            // mapped to permissions.
            request.grant(request.resources)
        } else {
            // The request is not answered here; it is parked in shared state before the
            // multi-permission dialog opens, so it can still be granted or denied after the user
            // responds.
            pendingWebPermissionRequest.value = request
            webCameraPermissionLauncher.launch(neededPermissions.toTypedArray())
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // A previous callback that is still waiting is answered with null, which cancels it,
        // before the new one takes its place.
        fileUploadCallback.value?.onReceiveValue(null)
        fileUploadCallback.value = filePathCallback
        
        // An input without an accept attribute reports one empty type, which counts as none.
        val acceptTypes = fileChooserParams?.acceptTypes?.filter { it.isNotEmpty() }?.toTypedArray() ?: arrayOf()
        // Set when the input carries the HTML capture attribute.
        val isCaptureEnabled = fileChooserParams?.isCaptureEnabled == true
        
        // Detect if images are requested
        val isCameraRequested = acceptTypes.any { 
            it.startsWith("image/")
        }
        
        // Setup Intents
        val captureIntents = mutableListOf<Intent>()
        
        // Always add Photo if requested or generic
        if (isCameraRequested || acceptTypes.isEmpty()) {
            try {
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                val imageFileName = "IMG_${timeStamp}_"
                val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                // The file name is the timestamped prefix, generated characters and .jpg. If
                // creating the file or its FileProvider URI throws, the error is logged and only
                // the photo option is lost; the video option can still be added below.
                val imageFile = File.createTempFile(imageFileName, ".jpg", storageDir)
                
                val authority = "com.zoho.iot.fileprovider"
                val photoUri = FileProvider.getUriForFile(
                    context,
                    authority,
                    imageFile
                )
                // ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT writes the photo to this URI instead of
                // returning it, so the URI is kept for reading the result once the camera returns.
                cameraImageUri.value = photoUri
                captureIntents.add(Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                })
            } catch (e: Exception) {
                Log.e("SigmaExtensionUi", "Failed to create camera intent", e)
            }
        }
        
        // Always add Video if requested or generic (e.g. video/* or video/mp4)
        if (acceptTypes.any { it.startsWith("video/") } || acceptTypes.isEmpty()) {
            // No output URI is given, so the recorder decides where to save the video.
            captureIntents.add(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
        }

        // If isCaptureEnabled is true (e.g., capture attribute in HTML), strictly launch the capture intent (jump to camera directly)
        if (isCaptureEnabled && captureIntents.isNotEmpty()) {
            val targetIntent = captureIntents.first() 
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                fileChooserLauncher.launch(targetIntent)
            } else {
                // Without camera permission the capture intent is parked and only the permission
                // dialog is launched here.
                pendingCameraIntent.value = targetIntent
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            // Returning true tells WebView that filePathCallback will be answered later.
            return true
        }

        // Otherwise, show the chooser with Initial Intents
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (acceptTypes.isNotEmpty() && acceptTypes[0].isNotEmpty()) acceptTypes[0] else "*/*"
        }
        
        val chooser = Intent.createChooser(galleryIntent, "Select")
        
        if (captureIntents.isNotEmpty()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // The capture intents appear alongside the picker apps in the chooser.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toTypedArray())
            } else {
                // Request permission and keep the chooser pending
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toTypedArray())
                // In this case the whole chooser, capture options included, is parked rather than
                // a single capture intent.
                pendingCameraIntent.value = chooser
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                return true
            }
        }
        
        fileChooserLauncher.launch(chooser)

        return true
    }
}
