/*
 * Shows an account dialog for changing the password, deleting the account and signing out, keeping
 * all typed text in remembered state while the caller's callbacks do the actual work. Deletion
 * takes two steps: a non-empty password switches to a separate confirmation dialog, and only that
 * dialog's confirm button calls onDelete with the typed password.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AccountDialog(
    owner: Boolean,
    onDismiss: () -> Unit,
    onSignOut: () -> Unit,
    onChangePassword: (current: String, new: String, onDone: () -> Unit) -> Unit,
    onDelete: (password: String) -> Unit
) {
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var deletePassword by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    // One message slot serves both sections: password-change validation errors and the prompt to
    // enter a delete password both appear above the save button.
    var hint by remember { mutableStateOf("") }

    @Composable
    fun passwordField(value: String, label: String, onValueChange: (String) -> Unit) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text(label) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }

    // While confirmDelete is true, the early return composes only the confirmation dialog;
    // cancelling or dismissing clears the flag, and the main dialog returns with its fields intact
    // because remembered state survives.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("确定要注销账号吗") },
            text = {
                Text(
                    if (owner) {
                        "会永久删除你的公司在 Mira 里的全部数据（客户池、邮件、模板、任务、对话、记忆）和公司下所有成员账号，不能恢复。"
                    } else {
                        "会永久删除你的账号、对话和记忆，不能恢复。公司的客户池和邮件留给其他成员。"
                    }
                )
            },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete(deletePassword) }) {
                    Text("确定注销", color = C.crit)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("取消") }
            }
        )
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("账号") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("修改密码", fontSize = 15.sp)
                passwordField(currentPassword, "当前密码") { currentPassword = it }
                passwordField(newPassword, "新密码（至少 8 位）") { newPassword = it }
                passwordField(confirmPassword, "再输一遍新密码") { confirmPassword = it }
                if (hint.isNotEmpty()) Text(hint, color = C.crit, fontSize = 13.sp)
                TextButton(onClick = {
                    hint = when {
                        // Length is checked before the match, so a 5-character new password that
                        // also differs from the confirmation only reports the length rule; the
                        // current password is not checked here.
                        newPassword.length < 8 -> "新密码至少 8 位"
                        newPassword != confirmPassword -> "两次输入的新密码不一样"
                        else -> ""
                    }
                    if (hint.isEmpty()) onChangePassword(currentPassword, newPassword) {
                        currentPassword = ""; newPassword = ""; confirmPassword = ""
                    }
                }) { Text("保存新密码") }

                HorizontalDivider(color = C.line)

                Text("注销账号", fontSize = 15.sp)
                passwordField(deletePassword, "输入密码确认") { deletePassword = it }
                // An empty delete password never opens the confirmation and instead sets the
                // shared message.
                TextButton(onClick = {
                    if (deletePassword.isNotEmpty()) confirmDelete = true else hint = "注销前先输入密码"
                }) { Text("注销账号", color = C.crit) }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        dismissButton = {
            TextButton(onClick = { onDismiss(); onSignOut() }) {
                // Signing out first calls onDismiss to close the dialog, then onSignOut.
                Text("退出登录", color = C.crit)
            }
        }
    )
}
