/*
 * Holds a row-scoped composable lambda used as a button's content slot, laying out a fixed-size
 * logo and a text label centered both horizontally and vertically.
 */
package com.example.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.alataFontFamily
import com.example.ui.theme.ronovaTextPrimary

// Content of the Google sign-in OutlinedButton: logo followed by the label.
internal val googleSignInButtonContent: @Composable RowScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Color.Unspecified turns off tinting, so the multicolored logo drawable keeps its own
        // colors instead of taking the content color.
        Icon(
            painter = painterResource(id = R.drawable.ic_google_logo),
            contentDescription = "Google",
            modifier = Modifier.size(20.dp),
            tint = Color.Unspecified,
        )
        // A fixed 10dp gap separates the logo from the label.
        Spacer(Modifier.width(10.dp))
        // The label takes its color and font from theme values rather than the button's default
        // content color.
        Text(
            text = "Sign in with Google",
            color = ronovaTextPrimary,
            fontSize = 14.sp,
            fontFamily = alataFontFamily,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
