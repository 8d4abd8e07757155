/*
 * Holds fixed Compose content lambdas, each stored once as a field of an internal object so
 * callers can pass the same instance into a slot parameter instead of writing a new lambda. The
 * lambdas cover button labels, dialog titles and messages, icon-plus-label menu rows, toolbar
 * icons, a list spacer, and loading and error content for Coil's SubcomposeAsyncImage. None
 * captures arguments or outside state; each reads only theme values, resources and its receiver
 * scope. The receiver type decides where a lambda fits: RowScope for row-shaped slots such as
 * button content, SubcomposeAsyncImageScope for image content, LazyItemScope for lazy list items,
 * and no receiver for icon, title or text slots.
 */
package com.zoho.iot.custommodule.customCompose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageContent
import coil.compose.SubcomposeAsyncImageScope
import com.zoho.iot.R
import com.zoho.iot.deviceList.views.ui_utils.PlaceHolderComposable

@Suppress("EXPERIMENTAL_FEATURE_WARNING")
internal object ComposableSingletonsCustomuiKt {
  /**
   * The copy keeps titleMedium's size and line height and overrides only the color and the weight.
   */
  internal val previewAndProceedText: @Composable RowScope.() -> Unit = 
      { 
    Text(
        text = "Preview & Proceed",
        style = MaterialTheme.typography.titleMedium.copy(
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    )
  }

  /**
   * Same content as cancelText2 and cancelText3, but each is a separate lambda object.
   */
  internal val cancelText1: @Composable RowScope.() -> Unit =  { Text(text = "Cancel") }

  internal val okSemiBoldText: @Composable RowScope.() -> Unit = 
      { 
    Text(
        text = "OK",
        fontWeight = FontWeight.SemiBold
    )
  }

  /**
   * Reads painter.state from the image scope on each composition, so the slot switches content as
   * the load moves from Loading to Error or Success.
   */
  internal val smallImageContent: @Composable SubcomposeAsyncImageScope.() -> Unit = 
      { 
                  when (painter.state) {
                      is AsyncImagePainter.State.Loading -> {
                          // A 20dp spinner with a 2dp stroke, sized for small thumbnails.
                          CircularProgressIndicator(
                              modifier = Modifier.size(20.dp),
                              strokeWidth = 2.dp
                          )
                      }
                      is AsyncImagePainter.State.Error -> {
                          // A fixed grey tint, so the error icon does not follow the theme.
                          Icon(
                              imageVector = Icons.Default.BrokenImage,
                              contentDescription = null,
                              modifier = Modifier.size(24.dp),
                              tint = Color(0xFF9CA3AF)
                          )
                      }
                      else -> {
                          // Success and Empty both land here, and SubcomposeAsyncImageContent
                          // draws whatever the painter currently holds.
                          SubcomposeAsyncImageContent()
                      }
                  }
              }

  /**
   * Modifier.weight comes from the RowScope receiver. After the 20dp icon and 8dp gap, the label
   * takes the rest of the row's width.
   */
  internal val takePhotoOption: @Composable RowScope.() -> Unit = 
      { 
    Icon(imageVector = Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Take Photo", modifier = Modifier.weight(1f))
  }

  internal val cancelText2: @Composable RowScope.() -> Unit =  { Text(text = "Cancel") }

  /**
   * Same layout as takePhotoOption: a 20dp icon, an 8dp gap and a weighted label.
   */
  internal val viewImageOption: @Composable RowScope.() -> Unit = 
      { 
    Icon(imageVector = Icons.Default.Visibility, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "View Image", modifier = Modifier.weight(1f))
  }

  /**
   * Same content as confirmTickIcon2. moreTickIcon uses the same drawable but describes it as
   * "More".
   */
  internal val confirmTickIcon1: @Composable () -> Unit = 
      { 
    Icon(
        painter = painterResource(id = R.drawable.submit_tick),
        contentDescription = "Confirm",
        tint = MaterialTheme.colorScheme.primary
    )
  }

  internal val okText1: @Composable RowScope.() -> Unit =  { Text(text = "OK") }

  /**
   * No tint is passed, so the icon takes LocalContentColor from the surrounding slot.
   */
  internal val closeIcon1: @Composable () -> Unit =  { Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
        ) }

  /**
   * Same icon, gap and weighted-label layout as the other option rows.
   */
  internal val uploadImageOption: @Composable RowScope.() -> Unit = 
      { 
    Icon(imageVector = Icons.Default.CloudUpload, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Upload Image", modifier = Modifier.weight(1f))
  }

  internal val doneText: @Composable RowScope.() -> Unit =  { Text(text = "Done") }

  /**
   * Emits nothing. It fills a slot that requires a lambda while rendering no content.
   */
  internal val emptyContent1: @Composable () -> Unit =  { }

  /**
   * Same row layout as the other options, with the delete icon.
   */
  internal val deleteImageOption: @Composable RowScope.() -> Unit = 
      { 
    Icon(imageVector = Icons.Default.DeleteOutline, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Delete Image", modifier = Modifier.weight(1f))
  }

  internal val emptyContent2: @Composable () -> Unit =  { }

  /**
   * Color.Unspecified turns off tinting, so the drawable keeps its own colors.
   */
  internal val clearSearchIcon: @Composable () -> Unit =  { Icon(
            painter = painterResource(R.drawable.x),
            contentDescription = "not searching now",
            tint = Color.Unspecified,
        ) }

  /**
   * 18dp, smaller than Icon's default size, and tinted with the theme's primary color.
   */
  internal val voiceInputIcon: @Composable () -> Unit =  { 
                        Icon(
                            imageVector = Icons.Default.Mic,
                            contentDescription = "Voice Input",
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }

  /**
   * A white tint for use on dark or image backgrounds. closeIcon1 to closeIcon3 use the inherited
   * content color.
   */
  internal val whiteCloseIcon: @Composable () -> Unit =  { Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = Color.White
        ) }

  internal val closeIcon2: @Composable () -> Unit =  { Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
        ) }

  internal val okText2: @Composable RowScope.() -> Unit =  { Text(text = "OK") }

  /**
   * The TextStyle here is built from scratch rather than copied from the theme, so only its font
   * family and 14sp size are set. The text color still falls back to LocalContentColor.
   */
  internal val okRobotoText: @Composable RowScope.() -> Unit = 
      { 
    Text(
        text = "OK",
        style = TextStyle(
            fontFamily = FontFamily(
                Font(R.font.roboto_regular)
            ),
            fontSize = 14.sp
        )
    )
  }

  /**
   * Passes the fixed label to PlaceHolderComposable.
   */
  internal val searchNamePlaceholder: @Composable () -> Unit =  { PlaceHolderComposable("Search Name") }

  internal val backArrowIcon: @Composable () -> Unit =  { Icon(
            painter = painterResource(R.drawable.back_arrow),
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface,
        ) }

  /**
   * A 16dp vertical gap placed as its own lazy list item.
   */
  internal val listItemSpacer: @Composable LazyItemScope.() -> Unit =  { Spacer(modifier = Modifier.height(16.dp)) }

  /**
   * The primary color is set on Text directly and overrides the color the button would supply.
   */
  internal val confirmText: @Composable RowScope.() -> Unit =  { Text(text = "Confirm", color = MaterialTheme.colorScheme.primary) }

  internal val closeIcon3: @Composable () -> Unit =  { Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close"
        ) }

  /**
   * The full-width version of smallImageContent. Loading and error content sit in a 200dp-tall
   * box, so the slot has a height before the image reports its size.
   */
  internal val fullWidthImageContent: @Composable SubcomposeAsyncImageScope.() -> Unit = 
      { 
                  when (painter.state) {
                      is AsyncImagePainter.State.Loading -> {
                          // fillMaxWidth together with a fixed 200dp height centers the spinner in
                          // a placeholder area of predictable size.
                          Box(
                              modifier = Modifier
                                  .fillMaxWidth()
                                  .height(200.dp),
                              contentAlignment = Alignment.Center
                          ) {
                              // White spinner with default size and stroke.
                              CircularProgressIndicator(
                                  color = Color.White
                              )
                          }
                      }
                      is AsyncImagePainter.State.Error -> {
                          // Same 200dp box as the loading branch, so switching from Loading to
                          // Error does not change the height.
                          Box(
                              modifier = Modifier
                                  .fillMaxWidth()
                                  .height(200.dp),
                              contentAlignment = Alignment.Center
                          ) {
                              // A 48dp white icon, larger than the 24dp grey one in
                              // smallImageContent.
                              Icon(
                                  imageVector = Icons.Default.BrokenImage,
                                  contentDescription = null,
                                  tint = Color.White,
                                  modifier = Modifier.size(48.dp)
                              )
                          }
                      }
                      else -> {
                          // Draws the loaded image at its own size, which can differ from the
                          // 200dp placeholder height.
                          SubcomposeAsyncImageContent()
                      }
                  }
              }

  /**
   * Copies bodyMedium and replaces only the color, using onSurface.
   */
  internal val startAgainText: @Composable RowScope.() -> Unit = 
      { 
    Text(
        text = "Start Again",
        style = MaterialTheme.typography.bodyMedium.copy(
            color = MaterialTheme.colorScheme.onSurface
        )
    )
  }

  /**
   * Size and weight are set directly on Text, so they override the inherited style's values.
   */
  internal val imageOptionsTitle: @Composable () -> Unit =  { Text(
                    text = "Image Options",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                ) }

  internal val cancelText3: @Composable RowScope.() -> Unit =  { Text(text = "Cancel") }

  /**
   * Title for the camera permission dialog. cameraPermissionText below supplies its message.
   */
  internal val cameraPermissionTitle: @Composable () -> Unit =  { Text(text = "Camera Permission Required") }

  internal val cameraPermissionText: @Composable () -> Unit =  { Text(text = "Camera permission is required to take photos. Please enable it in app settings.") }

  internal val confirmTickIcon2: @Composable () -> Unit =  { Icon(
            painter = painterResource(R.drawable.submit_tick),
            contentDescription = "Confirm",
            tint = MaterialTheme.colorScheme.primary,
        ) }

  /**
   * Same drawable and tint as confirmTickIcon2, with a different accessibility description.
   */
  internal val moreTickIcon: @Composable () -> Unit =  { Icon(
            painter = painterResource(R.drawable.submit_tick),
            contentDescription = "More",
            tint = MaterialTheme.colorScheme.primary,
        ) }

  /**
   * onSurfaceVariant gives a muted tint, compared with backArrowIcon's onSurface.
   */
  internal val searchIcon: @Composable () -> Unit =  { Icon(
            painter = painterResource(R.drawable.search),
            contentDescription = "search views",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        ) }
}
