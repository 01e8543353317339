/*
 * Shows a settings screen that switches between a menu and two sub-pages inside one Scaffold,
 * keeping the current sub-page in local remembered state. The top-bar back button and the menu
 * cards change that state, and only back from the menu calls the caller's onBack. The view model
 * goes only to the network page, and the clear-data callback only to the data page.
 */
package com.garterex.marking.ui.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garterex.marking.data.DocsViewModel
import com.garterex.marking.ui.MenuCard

/**
 * Экран настроек приложения.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onClearData: () -> Unit,
    viewModel: DocsViewModel
) {
    // Held with remember, so it survives recomposition but starts again at Menu whenever
    // SettingsScreen re-enters composition.
    var currentScreen by remember { mutableStateOf(SettingsSubScreen.Menu) }
    // Back works on two levels: from Network or Data it returns to Menu, and from Menu it leaves
    // through onBack.
    Scaffold(topBar = { TopAppBar(title = { Text("Настройки") }, navigationIcon = { IconButton(onClick = { if (currentScreen == SettingsSubScreen.Menu) onBack() else currentScreen = SettingsSubScreen.Menu }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") } }) }) { padding ->
        when (currentScreen) {
            // The Scaffold padding keeps content below the top bar, and each card sets the
            // sub-page to open.
            SettingsSubScreen.Menu -> SettingsMenu(modifier = Modifier.fillMaxSize().padding(padding), onNetworkClick = { currentScreen = SettingsSubScreen.Network }, onDataClick = { currentScreen = SettingsSubScreen.Data })
            // This page gets an extra 10 dp of top space and its own onBack, which also returns to
            // Menu.
            SettingsSubScreen.Network -> NetworkSettingsScreen(modifier = Modifier.fillMaxSize().padding(padding).padding(top = 10.dp), viewModel = viewModel, onBack = { currentScreen = SettingsSubScreen.Menu })
            // This page has no back callback of its own, so the top bar is its only way back.
            SettingsSubScreen.Data -> DataSettingsScreen(modifier = Modifier.fillMaxSize().padding(padding), onClearData = onClearData)
        }
    }
}

@Composable
private fun SettingsMenu(modifier: Modifier = Modifier, onNetworkClick: () -> Unit, onDataClick: () -> Unit) {
    // The caller's modifier comes first, then 24 dp of padding, with the cards centred and spaced
    // 16 dp apart.
    Column(modifier = modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        MenuCard("Настройки сети", Icons.Default.NetworkCheck, MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer, onNetworkClick)
        MenuCard("Настройки данных", Icons.Default.Folder, MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer, onDataClick)
    }
}
