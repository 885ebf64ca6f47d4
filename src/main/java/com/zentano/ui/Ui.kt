/*
 * Builds reusable Compose widgets on top of two primitives: a stroke-only vector icon parsed from
 * path data, and a thin wrapper around BasicText. Every widget except the card draws its glyphs or
 * labels through those two, so a change to the icon viewport or the text defaults reaches nearly
 * all of them. Default colors come from members of C, and the avatar's glyph comes from Ic. None
 * of the composables holds state, and the text field is controlled: it shows the value the caller
 * passes and reports each edit through onChange.
 */
package com.zentano.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Icon(path: String, tint: Color, size: Dp = 24.dp, strokeWidth: Float = 2f, modifier: Modifier = Modifier) {
    // The vector is rebuilt only when path or strokeWidth changes. Tint and size are applied at
    // draw time through colorFilter and the size modifier, so they are not keys.
    val image = remember(path, strokeWidth) {
        // Path coordinates are read in a 24x24 viewport, and stroke width is in viewport units.
        // Drawn at 48.dp, a width of 2 therefore appears as 4dp. No fill is given, so shapes
        // render as outlines only.
        ImageVector.Builder(
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).addPath(
            pathData = PathParser().parsePathString(path).toNodes(),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = strokeWidth,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()
    }
    // The black stroke is recolored by the tint filter. The image is marked decorative, so callers
    // such as RoundIconButton put the accessible description on their own container.
    Image(
        rememberVectorPainter(image),
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}

@Composable
fun T(text: String, size: TextUnit = 16.sp, color: Color = C.Ink, weight: FontWeight = FontWeight.Normal, modifier: Modifier = Modifier, center: Boolean = false, line: TextUnit = TextUnit.Unspecified, maxLines: Int = Int.MAX_VALUE) {
    // Ellipsis applies only when the text runs past maxLines. Because the default is
    // Int.MAX_VALUE, text never truncates unless a caller sets a limit.
    BasicText(
        text,
        modifier,
        TextStyle(color, size, weight, textAlign = if (center) TextAlign.Center else TextAlign.Start, lineHeight = line),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

@Composable
fun Pill(
    text: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String? = null,
    container: Color = C.Navy,
    content: Color = Color.White,
    border: Color? = null,
    height: Dp = 64.dp,
    textSize: TextUnit = 18.sp,
    iconSize: Dp = 26.dp,
    contentDescription: String? = null,
    enabled: Boolean = true,
) {
    // A radius of half the height makes both ends semicircular. With the default 64dp height, the
    // radius is 32dp.
    val shape = RoundedCornerShape(height / 2)
    // The clip comes before the background, border and clickable, so the fill, outline and ripple
    // all follow the rounded shape. Padding comes last, so the touch area includes it. When
    // disabled, only the container fades to 40% alpha, the content color stays the same, and taps
    // are ignored.
    Row(
        modifier
            .height(height)
            .clip(shape)
            .background(if (enabled) container else container.copy(alpha = 0.4f))
            .then(if (border != null) Modifier.border(BorderStroke(2.5.dp, border), shape) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription }
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 12dp spacing is placed only between children that are present, so an icon-only or
        // text-only pill stays centered. An icon-only pill has no text for accessibility to read
        // unless contentDescription is passed.
        if (icon != null) Icon(icon, content, iconSize, 2.6f)
        if (text != null) T(text, size = textSize, color = content, weight = FontWeight.Bold)
    }
}

@Composable
fun RoundIconButton(icon: String, description: String, onClick: () -> Unit, background: Color = C.Bg, tint: Color = C.Navy, size: Dp = 52.dp) {
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(background)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is 46% of the circle. At the default 52dp, that is about 23.9dp.
        Icon(icon, tint, size * 0.46f)
    }
}

@Composable
fun Card(modifier: Modifier = Modifier, radius: Dp = 28.dp, background: Color = C.Card, padding: Dp = 20.dp, content: @Composable () -> Unit) {
    Column(modifier.clip(RoundedCornerShape(radius)).background(background).padding(padding)) { content() }
}

@Composable
fun Avatar(size: Dp, online: Boolean? = null) {
    // The outer box is exactly the avatar's size, so the status dot overlaps the circle's
    // bottom-right corner instead of enlarging the layout.
    Box(Modifier.size(size), contentAlignment = Alignment.TopStart) {
        Box(Modifier.size(size).clip(CircleShape).background(C.Soft2), contentAlignment = Alignment.Center) {
            Icon(Ic.Person, C.Navy, size * 0.52f, 1.8f)
        }
        // A null value hides the dot. The dot is 26% of the avatar, and the 3dp padding between
        // the two clips leaves a white ring. At 48dp, the dot is about 12.5dp with a colored
        // center of about 6.5dp.
        if (online != null) Box(
            Modifier
                .align(Alignment.BottomEnd)
                .size(size * 0.26f)
                .clip(CircleShape)
                .background(Color.White)
                .padding(3.dp)
                .clip(CircleShape)
                .background(if (online) C.Green else C.Line),
        )
    }
}

@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit, placeholder: String = "", secure: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        T(label, size = 14.sp, color = C.Muted, weight = FontWeight.SemiBold)
        // A secure field overrides keyboardType with Password and masks the characters. The label
        // doubles as the field's accessibility description.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
            textStyle = TextStyle(color = C.Ink, fontSize = 17.sp),
            keyboardOptions = KeyboardOptions(keyboardType = if (secure) KeyboardType.Password else keyboardType),
            singleLine = true,
            visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(C.Navy),
            decorationBox = { inner ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(58.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White)
                        .border(2.dp, C.Navy, RoundedCornerShape(18.dp))
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is drawn in the same box as the editable text and sits
                    // beneath it. It disappears as soon as value has any characters.
                    if (value.isEmpty()) T(placeholder, size = 16.sp, color = C.Muted.copy(alpha = 0.7f))
                    // The inner text field must be invoked here, or no editable text or cursor
                    // appears.
                    inner()
                }
            },
        )
    }
}
