/*
 * The settings pages that SettingsScreen switches between. The network page edits the FTP
 * settings that FtpManager reads from the SharedPreferences "ftp_prefs" and checks the connection
 * with them; the data page clears the local documents, lines and marks.
 */
package com.garterex.marking.ui.setting

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.garterex.marking.data.DocsViewModel
import com.garterex.marking.data.UiState

/**
 * Menu is the page list; Network and Data are the two pages described above.
 */
enum class SettingsSubScreen { Menu, Network, Data }

@Composable
fun NetworkSettingsScreen(modifier: Modifier = Modifier, viewModel: DocsViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // The preferences object is fetched only once, when the screen enters composition.
    val prefs = remember { context.getSharedPreferences("ftp_prefs", Context.MODE_PRIVATE) }
    // Each field reads its stored value only once, on entering composition, so edits made
    // elsewhere show only when the page is opened again. The fallback to an empty string is needed
    // because getString returns a nullable String.
    val host = remember { mutableStateOf(prefs.getString("ftp_host", "") ?: "") }
    // Port and timeout are edited as text; stored ints are read with the defaults 21 and 45.
    val port = remember { mutableStateOf(prefs.getInt("ftp_port", 21).toString()) }
    val user = remember { mutableStateOf(prefs.getString("ftp_user", "") ?: "") }
    val pass = remember { mutableStateOf(prefs.getString("ftp_pass", "") ?: "") }
    val agentDir = remember { mutableStateOf(prefs.getString("ftp_agent_dir", "") ?: "") }
    val timeout = remember { mutableStateOf(prefs.getInt("ftp_timeout", 45).toString()) }
    // Passive mode is on unless it was stored as off.
    var passive by remember { mutableStateOf(prefs.getBoolean("ftp_passive", true)) }
    // This is the view model's shared state, so the result of the connection check can show on
    // other screens.
    val uiState by viewModel.uiState.collectAsState()
    // The check's result stays in the shared uiState; clear it on leaving, or Обмен would show it.
    DisposableEffect(Unit) { onDispose { viewModel.resetUiState() } }

    // The same defaults as FtpManager for a number that does not parse.
    fun save() = prefs.edit()
        .putString("ftp_host", host.value.trim())
        .putInt("ftp_port", port.value.trim().toIntOrNull() ?: 21)
        .putString("ftp_user", user.value.trim())
        .putString("ftp_pass", pass.value)
        .putString("ftp_agent_dir", agentDir.value.trim())
        .putBoolean("ftp_passive", passive)
        .putInt("ftp_timeout", timeout.value.trim().toIntOrNull() ?: 45)
        .commit()

    // Because verticalScroll comes before padding, the horizontal padding sits inside the
    // scrolling area.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SettingField("Хост", host)
        SettingField("Порт", port, KeyboardType.Number)
        SettingField("Пользователь", user)
        // The Password keyboard type also masks the text, since SettingField chooses its
        // transformation from the type.
        SettingField("Пароль", pass, KeyboardType.Password)
        SettingField("Папка агента", agentDir)
        // The timeout is entered in seconds, as the label says.
        SettingField("Таймаут, с", timeout, KeyboardType.Number)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Пассивный режим", modifier = Modifier.weight(1f))
            // The switch changes only the local state; nothing is stored until save runs.
            Switch(checked = passive, onCheckedChange = { passive = it })
        }
        Row {
            // commit writes synchronously, so the values are stored before onBack leaves the page.
            Button(onClick = { save(); onBack() }, modifier = Modifier.weight(1f)) { Text("Сохранить") }
            Spacer(Modifier.width(12.dp))
            // Saves first, so the connection check uses the values on screen and not the ones
            // stored earlier.
            OutlinedButton(onClick = { save(); viewModel.testFtpConnection() }, modifier = Modifier.weight(1f)) {
                Text("Проверить связь")
            }
        }
        // Shows the check's progress or outcome; any other UiState shows nothing.
        when (val state = uiState) {
            is UiState.Loading -> CircularProgressIndicator()
            is UiState.Success -> Text(state.message, color = MaterialTheme.colorScheme.primary)
            is UiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
            else -> Unit
        }
    }
}

@Composable
private fun SettingField(label: String, value: MutableState<String>, type: KeyboardType = KeyboardType.Text) {
    // Every keystroke goes straight into the given MutableState. Fields are single-line, and only
    // KeyboardType.Password hides the input.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
fun DataSettingsScreen(modifier: Modifier = Modifier, onClearData: () -> Unit) {
    // The flag lives only while the page is in composition, so reopening the page hides the
    // message again.
    var cleared by remember { mutableStateOf(false) }
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Удаляет с устройства документы, их строки и отсканированные марки.")
        // The message is set as soon as onClearData returns, without any check that anything was
        // removed.
        Button(onClick = { onClearData(); cleared = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Очистить данные")
        }
        if (cleared) Text("Данные очищены", color = MaterialTheme.colorScheme.primary)
    }
}
