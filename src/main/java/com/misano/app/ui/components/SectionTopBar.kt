package com.misano.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.misano.app.ui.i18n.LocalAppStrings
import com.misano.app.ui.theme.LocalMisaNoThemeTokens

/**
 * The top bar of a section: a focusable back button (tag "section_back"), the title, and, when
 * [searchQuery] is given, a search field (tag "section_search"). D-pad down leaves the search
 * field instead of moving its cursor, so a remote can get from the field to the content below.
 */
@Composable
fun SectionTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    searchQuery: String? = null,
    onSearchChange: (String) -> Unit = {},
    searchPlaceholder: String = ""
) {
    val strings = LocalAppStrings.current
    val focusManager = LocalFocusManager.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TvIconButton(
            icon = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = strings.back,
            onClick = onBack,
            tag = "section_back"
        )
        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        if (searchQuery != null) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchChange,
                singleLine = true,
                placeholder = { Text(searchPlaceholder, maxLines = 1) },
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                shape = LocalMisaNoThemeTokens.current.buttonShape,
                textStyle = MaterialTheme.typography.bodyLarge,
                modifier = Modifier
                    .widthIn(min = 220.dp, max = 360.dp)
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                            focusManager.moveFocus(FocusDirection.Down)
                        } else {
                            false
                        }
                    }
                    .testTag("section_search")
            )
        }
    }
}
