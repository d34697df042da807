/*
 * Shows a modal bottom sheet over the app's overlay layer, with a dimming scrim, an optional
 * header and optional footer buttons. One transition state drives both the scrim and the panel. It
 * starts hidden with a visible target, so both animate in. Every dismissal only sets the target
 * back to hidden, and the caller's onDismiss runs once the exit animation has settled. Drag
 * gestures and nested scrolling write one shared vertical offset, and the drag-end handler decides
 * whether to dismiss or spring back. The remaining functions are the form fields and buttons used
 * inside sheets, and they share one private text input.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import kotlin.math.abs
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import com.norletor.app.shared.generated.resources.Res
import com.norletor.app.shared.generated.resources.button_cancel
import com.norletor.app.shared.generated.resources.button_confirm
import com.norletor.app.shared.resources.Res as Icons
import com.norletor.app.shared.resources.x
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.LocalBackdrop
import com.norletor.app.shared.ui.theme.cardSurface
import com.norletor.app.shared.ui.theme.MotionEasing

/**
 * Colour of the full-screen layer behind the panel; tapping that layer asks the sheet to close.
 */
private val scrimColor = Color.Black.copy(alpha = 0.32f)

/**
 * Caps the panel width so it stays this wide and centred on large windows, instead of stretching
 * edge to edge.
 */
internal val sheetMaxWidth = 640.dp

/**
 * Critically damped spring used only to return a dragged panel to rest; it starts from the release
 * velocity, so a slow release settles without overshoot.
 */
private val springSpec =
  spring<Float>(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)

/**
 * Public entry point that places SheetLayer inside Overlay and passes every argument through
 * unchanged. dismissible only controls the header back button, while dismissOnBack gates the back
 * key, scrim taps and dragging.
 */
@Composable
fun ObSheet(
  title: String,
  subtitle: String,
  onDismiss: () -> Unit,
  eyebrow: String? = null,
  dismissible: Boolean = true,
  showHandle: Boolean = false,
  dismissOnBack: Boolean = true,
  primaryAction: (() -> Unit)? = null,
  primaryLabel: String? = null,
  secondaryAction: (() -> Unit)? = null,
  headerActions: (@Composable RowScope.() -> Unit)? = null,
  showHeader: Boolean = true,
  footer: (@Composable () -> Unit)? = null,
  content: @Composable ColumnScope.() -> Unit,
) {
  Overlay {
    SheetLayer(
      title = title,
      subtitle = subtitle,
      onDismiss = onDismiss,
      eyebrow = eyebrow,
      dismissible = dismissible,
      showHandle = showHandle,
      dismissOnBack = dismissOnBack,
      primaryAction = primaryAction,
      primaryLabel = primaryLabel,
      secondaryAction = secondaryAction,
      headerActions = headerActions,
      showHeader = showHeader,
      footer = footer,
      content = content,
    )
  }
}

/**
 * Holds all sheet state and builds the scrim and panel; the state lives as long as this composable
 * stays in the composition.
 */
@Composable
private fun SheetLayer(
  title: String,
  subtitle: String,
  onDismiss: () -> Unit,
  eyebrow: String?,
  dismissible: Boolean,
  showHandle: Boolean,
  dismissOnBack: Boolean,
  primaryAction: (() -> Unit)?,
  primaryLabel: String?,
  secondaryAction: (() -> Unit)?,
  headerActions: (@Composable RowScope.() -> Unit)?,
  showHeader: Boolean,
  footer: (@Composable () -> Unit)?,
  content: @Composable ColumnScope.() -> Unit,
) {
  val colors = AppTheme.colors
  val density = LocalDensity.current

  // Caps the panel at 92% of the window height, converted from pixels to dp. For example, a 2000
  // px container at density 2.5 gives 1840 px, which is 736 dp.
  val maxSheetHeight = with(density) { (LocalWindowInfo.current.containerSize.height * 0.92f).toDp() }
  // Keyboard height in pixels, which is 0 while the keyboard is closed; bottomSpacing lifts the
  // panel above it and adds the default padding.
  val imeBottom = WindowInsets.ime.getBottom(density)
  val bottomSpacing = with(density) { imeBottom.toDp() } + AppTheme.paddingDefault
  // Extra footer padding for the navigation bar, reduced by the padding that bottomSpacing already
  // adds and clamped at zero. For example, a 48 dp bar with 16 dp padding gives 32 dp. It is zero
  // while the keyboard is open, because the panel already sits above the keyboard.
  val navBottom =
    if (imeBottom > 0) {
      0.dp
    } else {
      with(density) {
        (WindowInsets.navigationBars.getBottom(density).toDp() - AppTheme.paddingDefault).coerceAtLeast(
          0.dp
        )
      }
    }

  // Uses tabHeight when concentricCornerRadius returns null, and never goes below
  // cornerRadiusMedium.
  val cornerRadius =
    (concentricCornerRadius(AppTheme.paddingDefault) ?: AppTheme.tabHeight).coerceAtLeast(
      AppTheme.cornerRadiusMedium
    )
  val shape = AppTheme.roundedTopShape(cornerRadius)

  // The nested-scroll connection and the lambdas below are created once, so they read these
  // updated holders to see the latest dismissOnBack and onDismiss.
  val currentDismissOnBack by rememberUpdatedState(dismissOnBack)
  val currentOnDismiss by rememberUpdatedState(onDismiss)
  val scope = rememberCoroutineScope()

  // Starts hidden with a visible target, so AnimatedVisibility plays the enter animation on the
  // first composition rather than appearing at once.
  val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
  // Single dismissal path for the back key, scrim taps, drags and the header button. It only
  // starts the exit animation, and it does nothing while dismissOnBack is false.
  val requestDismissSheet = {
    if (currentDismissOnBack) {
      visibleState.targetState = false
    }
  }

  // Restarts whenever the transition settles or changes its current state, and calls onDismiss
  // only when the sheet is fully hidden and meant to stay hidden. At start-up the target is
  // visible, so it does not fire.
  LaunchedEffect(visibleState.isIdle, visibleState.currentState) {
    if (visibleState.isIdle && !visibleState.currentState && !visibleState.targetState) {
      currentOnDismiss()
    }
  }

  // Downward displacement of the panel in pixels, shared by the pointer gesture, nested scrolling,
  // the spring animation and the graphics layer; the pointer path keeps it at or above 0.
  val offsetY = remember { mutableFloatStateOf(0f) }
  // Measured panel height in pixels, which is 0 until the first layout; with a height of 0 the
  // threshold is 0, so any positive offset dismisses.
  val sheetHeightPx = remember { mutableIntStateOf(0) }

  // Dismiss once dragged past a quarter of the sheet height or flung down fast enough, otherwise spring back.
  val handleDragEnd = { velocityY: Float ->
    if (currentDismissOnBack &&
      (offsetY.floatValue > sheetHeightPx.intValue * 0.25f || velocityY > 1200f)
    ) {
      // For example, an 800 px panel has a 200 px threshold: 250 px dismisses, while 150 px with a
      // velocity of 500 px/s springs back.
      requestDismissSheet()
    } else {
      // Animates from the current offset back to 0, carrying the release velocity and writing each
      // frame into offsetY.
      scope.launch {
        animate(offsetY.floatValue, 0f, velocityY, springSpec) { value, _ -> offsetY.floatValue = value }
      }
    }
  }

  // Moves the sheet with downward scroll that the content leaves unconsumed.
  val nestedScrollConnection = remember {
    object : NestedScrollConnection {
      /**
       * Upward scroll while the panel is displaced first lifts the panel back toward rest. For
       * example, offset 30 with available -50 consumes -30, leaving offset 0 and passing -20 on to
       * the content.
       */
      override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (currentDismissOnBack && available.y < 0 && offsetY.floatValue > 0f) {
          val consumed = available.y.coerceAtLeast(-offsetY.floatValue)
          offsetY.floatValue += consumed
          return Offset(0f, consumed)
        }
        return Offset.Zero
      }

      override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
      ): Offset {
        // Only drag input moves the panel here, not flings; the content leaves a downward
        // remainder once it is already scrolled to its top.
        if (currentDismissOnBack && source == NestedScrollSource.UserInput && available.y > 0) {
          offsetY.floatValue += available.y
          return Offset(0f, available.y)
        }
        return Offset.Zero
      }

      /**
       * When the panel is displaced, the fling velocity (px/s) goes to the drag-end decision and
       * is fully consumed, so the content does not also fling.
       */
      override suspend fun onPreFling(available: Velocity): Velocity {
        if (currentDismissOnBack && offsetY.floatValue > 0f) {
          handleDragEnd(available.y)
          return available
        }
        return Velocity.Zero
      }
    }
  }

  // The system back action uses the same request as the other dismissal paths, so it also waits
  // for the exit animation.
  SystemBackHandler(dismissOnBack, requestDismissSheet)

  Box(modifier = Modifier.fillMaxSize()) {
    // Shares visibleState with the panel, so the scrim fades in and out together with the slide.
    AnimatedVisibility(
      visibleState = visibleState,
      enter = fadeIn(tween(300, easing = MotionEasing.decelerateEasing)),
      exit = fadeOut(tween(200, easing = MotionEasing.decelerateEasing)),
    ) {
      Box(
        modifier =
          Modifier.fillMaxSize().background(scrimColor).pointerInput(Unit) {
            detectTapGestures(onTap = { requestDismissSheet() })
          }
      )
    }

    // Slides by the panel height plus the bottom spacing in pixels, so it starts and ends fully
    // below the window despite its bottom padding. For example, a 600 px panel with 40 dp spacing
    // at density 2 moves 680 px.
    AnimatedVisibility(
      visibleState = visibleState,
      enter =
        slideInVertically(tween(300, easing = MotionEasing.fastOutEasing)) { full ->
          full + with(density) { bottomSpacing.roundToPx() }
        },
      exit =
        slideOutVertically(tween(200, easing = MotionEasing.fastOutEasing)) { full ->
          full + with(density) { bottomSpacing.roundToPx() }
        },
      modifier =
        Modifier.align(Alignment.BottomCenter).padding(start = AppTheme.paddingDefault, end = AppTheme.paddingDefault, bottom = bottomSpacing),
    ) {
      CompositionLocalProvider(LocalBackdrop provides null) {
        SpectraPanel(
          modifier =
            Modifier.widthIn(max = sheetMaxWidth)
              .heightIn(max = maxSheetHeight)
              .clip(shape)
              .onSizeChanged { sheetHeightPx.intValue = it.height }
              .then(
                if (dismissOnBack) {
                  // Moves the panel by the drag offset and fades it linearly to 70% opacity at a
                  // full-height drag. For example, 300 px on a 600 px panel gives progress 0.5 and
                  // alpha 0.85.
                  Modifier.graphicsLayer {
                      translationY = offsetY.floatValue
                      val progress = (offsetY.floatValue / size.height).coerceIn(0f, 1f)
                      alpha = 1f - (progress * 0.3f)
                    }
                    .nestedScroll(nestedScrollConnection)
                    .pointerInput(Unit) {
                      // Listens on the Initial pass so the panel sees moves before scrolling
                      // children and buttons. requireUnconsumed = false lets a drag start on top
                      // of interactive content.
                      awaitEachGesture {
                        val down =
                          awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)

                        // If the next event already shows the pointer lifted, the gesture was a
                        // tap, so it is left to the children without any tracking.
                        val change =
                          awaitPointerEvent(PointerEventPass.Initial)
                            .changes
                            .firstOrNull { it.id == down.id }
                        if (change != null && !change.pressed) return@awaitEachGesture

                        var totalConsumed = 0f
                        var isDragging = false

                        while (true) {
                          val event = awaitPointerEvent(PointerEventPass.Initial)
                          val changes = event.changes
                          val pointerChange = changes.firstOrNull { it.id == down.id }

                          if (pointerChange == null || !pointerChange.pressed) break

                          // Per-event vertical movement; totalConsumed accumulates the net
                          // movement over this loop's events.
                          val deltaY = pointerChange.position.y - pointerChange.previousPosition.y
                          totalConsumed += deltaY

                          // Dragging begins only after more than 10 px of net downward movement
                          // that also exceeds the horizontal distance from the down point. Upward
                          // or mostly sideways gestures never take over the panel.
                          if (
                            !isDragging &&
                              totalConsumed > 10f &&
                              totalConsumed > abs(pointerChange.position.x - down.position.x)
                          ) {
                            isDragging = true
                            pointerChange.consume()
                          }

                          // Once dragging, every move is consumed so children stop receiving it.
                          // The offset is clamped at 0 so pulling up cannot raise the panel above
                          // rest.
                          if (isDragging) {
                            offsetY.floatValue =
                              (offsetY.floatValue + deltaY).coerceAtLeast(0f)
                            pointerChange.consume()
                          }
                        }

                        // Release passes zero velocity, so for this path only the quarter-height
                        // distance decides dismiss or spring back.
                        if (isDragging) {
                          handleDragEnd(0f)
                        }
                      }
                    }
                } else Modifier
              ),
          shape = shape,
          contentPadding = PaddingValues(0.dp),
          borderColor = Color.Transparent,
        ) {
          Column(modifier = Modifier.fillMaxWidth().wrapContentHeight()) {
            // The header receives a back callback only when dismissible; otherwise it gets null.
            val onDismiss = if (dismissible) requestDismissSheet else null
            if (showHeader) {
              SettingsHeaderBar(
                title = title,
                subtitle = subtitle,
                onBack = onDismiss,
                eyebrow = eyebrow,
                showHandle = showHandle,
                headerActions = headerActions,
              )
            }

            // weight(1f, fill = false) lets this column shrink under the height cap while the
            // header and footer keep their size, and the content scrolls instead. With header
            // actions, the end padding reserves two button heights plus small padding.
            Column(
              Modifier.fillMaxWidth()
                .then(
                  if (headerActions != null) {
                    Modifier.padding(
                      end = (AppTheme.buttonHeight * 2) + AppTheme.paddingSmall,
                    )
                  } else {
                    Modifier
                  }
                )
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(
                  start = AppTheme.paddingDefault,
                  end = AppTheme.paddingDefault,
                  top = if (showHeader) 0.dp else (AppTheme.paddingLarge - AppTheme.spacingSmall),
                  bottom = AppTheme.paddingDefault,
                )
            ) {
              // Adds a little gap under the header when it shows a handle.
              if (showHeader && showHandle) {
                Spacer(Modifier.height(AppTheme.spacingTiny))
              }
              content()
            }

            // A custom footer takes precedence; otherwise primaryAction builds the default
            // buttons, and with neither there is no footer. The bottom padding adds navBottom for
            // the navigation bar.
            footer?.let { sheetFooter ->
              sheetFooter()
            } ?: primaryAction?.let { action ->
              Column(
                modifier =
                  Modifier.fillMaxWidth()
                    .padding(
                      start = AppTheme.paddingDefault,
                      end = AppTheme.paddingDefault,
                      top = AppTheme.spacingSmall,
                      bottom = AppTheme.paddingDefault + navBottom,
                  ),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacingSmall),
              ) {
                // Falls back to the shared confirm string when no label is given.
                SheetButton(
                  text = primaryLabel ?: stringResource(Res.string.button_confirm),
                  modifier = Modifier.fillMaxWidth(),
                  onClick = action,
                )
                // The cancel button is shown only together with a primary action; a
                // secondaryAction without a primaryAction never appears.
                secondaryAction?.let { secondary ->
                  SheetSecondaryButton(
                    text = stringResource(Res.string.button_cancel),
                    modifier = Modifier.fillMaxWidth(),
                    onClick = secondary,
                  )
                }
              }
            }
          }
        }
      }
    }
  }
}

/**
 * Sheet header: an optional drag handle above a row with the optional eyebrow, the title and the
 * subtitle, then the header actions and, when [onBack] is given, a round close button.
 */
@Composable
fun SettingsHeaderBar(
  title: String,
  subtitle: String,
  onBack: (() -> Unit)?,
  eyebrow: String? = null,
  showHandle: Boolean = false,
  headerActions: (@Composable RowScope.() -> Unit)? = null,
) {
  val colors = AppTheme.colors
  Column(Modifier.fillMaxWidth().padding(start = AppTheme.paddingDefault, end = AppTheme.paddingDefault, top = AppTheme.spacingSmall, bottom = AppTheme.spacingSmall)) {
    if (showHandle) {
      Box(
        Modifier.align(Alignment.CenterHorizontally).padding(bottom = AppTheme.spacingTiny)
          .size(36.dp, 4.dp).clip(AppTheme.pillShape).background(colors.line)
      )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (eyebrow != null) Text(eyebrow, color = colors.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(title, color = colors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (subtitle.isNotEmpty()) Text(subtitle, color = colors.ink3, fontSize = 13.sp)
      }
      headerActions?.invoke(this)
      if (onBack != null) {
        Box(
          Modifier.padding(start = 8.dp).size(40.dp).pressClickable(CircleShape, onClick = onBack)
            .background(colors.ink.copy(alpha = 0.06f)),
          contentAlignment = Alignment.Center,
        ) {
          ObIcon(Icons.Drawable.x(), Localizer.translate("common.cancel"), Modifier.size(18.dp), colors.ink)
        }
      }
    }
  }
}

/**
 * Panel surface used for sheets: the card surface in the sheet colour, a hairline border in
 * [borderColor] and [contentPadding] inside, with the content in a column.
 */
@Composable
fun SpectraPanel(
  modifier: Modifier = Modifier,
  shape: Shape = AppTheme.sheetShape,
  contentPadding: PaddingValues = PaddingValues(AppTheme.spacingLarge),
  borderColor: Color = AppTheme.colors.line,
  content: @Composable ColumnScope.() -> Unit,
) {
  Column(
    modifier.cardSurface(shape, AppTheme.colors.paper2).border(0.5.dp, borderColor, shape).padding(contentPadding),
    content = content,
  )
}

/**
 * Labelled single-line input with the pill shape, fixed at button height.
 */
@Composable
fun SheetFieldRow(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String = "") {
  Column(Modifier.padding(bottom = AppTheme.spacingMedium)) {
    SheetLabel(label)
    SheetInput(
      value = value,
      onValueChange = onValueChange,
      placeholder = placeholder,
      singleLine = true,
      shape = AppTheme.pillShape,
      modifier = Modifier.height(AppTheme.buttonHeight),
      contentPadding = PaddingValues(horizontal = 14.dp),
    )
  }
}

/**
 * Labelled multi-line input that grows from minHeight as text is added; the label row is omitted
 * when label is null.
 */
@Composable
fun SheetTextArea(
  label: String?,
  value: String,
  onValueChange: (String) -> Unit,
  placeholder: String = "",
  minHeight: Dp = 110.dp,
) {
  Column(Modifier.padding(bottom = AppTheme.spacingMedium)) {
    if (label != null) SheetLabel(label)
    SheetInput(
      value = value,
      onValueChange = onValueChange,
      placeholder = placeholder,
      singleLine = false,
      shape = AppTheme.cardShape,
      modifier = Modifier.heightIn(min = minHeight),
      contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    )
  }
}

/**
 * Clickable only when enabled and not loading; otherwise the fill drops to 55% opacity. While
 * loading, a spinner replaces the text.
 */
@Composable
fun SheetButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, loading: Boolean = false, onClick: () -> Unit) {
  val colors = AppTheme.colors
  val active = enabled && !loading
  Box(
    modifier =
      modifier
        .height(AppTheme.buttonHeight)
        .pressClickable(
          shape = AppTheme.pillShape,
          enabled = active,
          onClick = onClick,
        )
        .background(colors.navyFill.copy(alpha = if (active) 1f else 0.55f)),
    contentAlignment = Alignment.Center,
  ) {
    if (loading) ObSpinner(20.dp, colors.onAccent)
    else Text(text, color = colors.onAccent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
  }
}

/**
 * Lower-emphasis pill button with a 10% ink fill; enabled only turns clicking on or off and does
 * not change its look.
 */
@Composable
fun SheetSecondaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
  val colors = AppTheme.colors
  Box(
    modifier =
      modifier
        .height(AppTheme.buttonHeight)
        .pressClickable(
          shape = AppTheme.pillShape,
          enabled = enabled,
          onClick = onClick,
        )
        .background(colors.ink.copy(alpha = 0.1f)),
    contentAlignment = Alignment.Center,
  ) {
    Text(text, color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
  }
}

/**
 * Label text above the sheet inputs, with a small gap below it.
 */
@Composable
fun SheetLabel(text: String) {
  val colors = AppTheme.colors
  Text(
    text,
    color = colors.ink,
    fontSize = 15.sp,
    fontWeight = FontWeight.SemiBold,
    modifier = Modifier.padding(bottom = 7.dp),
  )
}

/**
 * Shared field used by both input helpers. Single-line fields show a Done key that clears focus,
 * while multi-line fields use the default IME action.
 */
@Composable
private fun SheetInput(
  value: String,
  onValueChange: (String) -> Unit,
  placeholder: String,
  singleLine: Boolean,
  shape: Shape,
  modifier: Modifier,
  contentPadding: PaddingValues,
) {
  val colors = AppTheme.colors
  val focusManager = LocalFocusManager.current
  BasicTextField(
    value = value,
    onValueChange = onValueChange,
    modifier =
      modifier
        .fillMaxWidth()
        .clip(shape)
        .background(colors.inputBackground)
        .border(0.5.dp, colors.line, shape)
        .dismissKeyboard(),
    singleLine = singleLine,
    textStyle = TextStyle(color = colors.ink, fontSize = 16.sp),
    keyboardOptions = KeyboardOptions(imeAction = if (singleLine) ImeAction.Done else ImeAction.Default),
    keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
    cursorBrush = SolidColor(colors.navy),
    decorationBox = { inner ->
      Box(Modifier.padding(contentPadding), contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart) {
        // The placeholder is drawn under the field only while the value is empty and a placeholder
        // is given; inner() is always drawn so the cursor stays visible.
        if (value.isEmpty() && placeholder.isNotEmpty()) {
          Text(placeholder, color = colors.ink3, fontSize = 16.sp)
        }
        inner()
      }
    },
  )
}
