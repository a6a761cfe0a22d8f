/*
 * Renders the sign-in, sign-up and first-login password screens in Compose and checks their input
 * before handing it to the caller's callbacks. LoginScreen keeps every form field in saveable
 * local state and switches between login and registration with one flag. On submit it either
 * passes the credentials straight to onSubmit with a null Registration, or runs registerProblem
 * first and routes any message to onError. FirstLoginScreen does the same for a new password
 * through firstLoginProblem. Both screens share the private Field composable, open LegalSheet
 * through a nullable key, and use ui.busy to disable the submit button and show a spinner in
 * it.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onSubmit receives server, email and password in that order. Its fourth argument is null for a
 * login and a Registration built from name and company for a sign-up, so that value alone marks
 * which flow produced the call.
 */
@Composable
fun LoginScreen(
    ui: UiState,
    onError: (String) -> Unit,
    onSubmit: (String, String, String, Registration?) -> Unit,
) {
    // This state is seeded from ui.server only when it is first created. rememberSaveable then
    // keeps the local value across recomposition and configuration changes, so a later change to
    // ui.server does not overwrite what is here.
    var server by rememberSaveable { mutableStateOf(ui.server) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var company by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var password2 by rememberSaveable { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    // Null hides the legal sheet. The clickable titles in the agreement row set it to a key, and
    // the sheet's close lambda sets it back to null.
    var legal by rememberSaveable { mutableStateOf<String?>(null) }   // "terms" / "privacy"
    var registering by rememberSaveable { mutableStateOf(false) }
    var showServer by rememberSaveable { mutableStateOf(false) }

    // Inset and keyboard padding come before verticalScroll, so the scrollable area is the space
    // left after the system bars and the on-screen keyboard. This lets the lower fields scroll
    // into view while typing.
    Box(
        Modifier
            .fillMaxSize()
            .background(C.page)
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The !! is needed because legal is a delegated property, which Kotlin cannot smart-cast
        // after the null check.
        if (legal != null) LegalSheet(legal!!) { legal = null }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(C.card)
                .padding(horizontal = 24.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .size(52.dp)
                    .background(C.frame, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "M",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            Spacer(Modifier.height(14.dp))
            Text(
                if (registering) "注册 MIRA" else "登录 MIRA",
                color = C.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "和电脑上用同一个账号，对话会同步",
                color = C.muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 18.dp).clickable { showServer = !showServer },
            )
            if (showServer) Field(server, { server = it }, "服务器地址", KeyboardType.Uri)

            // Registration-only fields are added or removed in place, so switching modes changes
            // which fields show without dropping the values typed into the others.
            if (registering) {
                Field(name, { name = it }, "用户名")
            }
            Field(email, { email = it }, "邮箱", KeyboardType.Email)
            Field(password, { password = it }, "密码", KeyboardType.Password, password = true)
            if (registering) {
                Field(password2, { password2 = it }, "确认密码", KeyboardType.Password, password = true)
            }
            if (registering) {
                Field(company, { company = it }, "公司名称")
            }
            if (registering) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = agreed,
                        onCheckedChange = { agreed = it },
                        colors = CheckboxDefaults.colors(checkedColor = C.frame),
                    )
                    // Tapping this sentence toggles the same agreed flag as the checkbox. The two
                    // titles after it open the matching legal text and leave agreed unchanged.
                    Text(
                        "我已阅读并同意",
                        color = C.ink2,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable { agreed = !agreed },
                    )
                    Text(
                        "《用户协议》",
                        color = C.tealDark,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable { legal = "terms" },
                    )
                    Text(
                        "《隐私政策》",
                        color = C.tealDark,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable { legal = "privacy" },
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // 注册时必须先勾选同意才能提交
            val canSubmit = !ui.busy && (!registering || agreed)
            // Login mode forwards the fields unchanged with no local check. Register mode runs
            // registerProblem and then calls exactly one of onError or onSubmit.
            Button(
                onClick = {
                    if (!registering) {
                        onSubmit(server, email, password, null)
                    } else {
                        // Checks run in a fixed order and the first failure wins. With name "Ann",
                        // a blank email and password "12345678", the name check passes and the
                        // email-or-length check returns its message, so password2 and company are
                        // never examined.
                        val problem = registerProblem(name, email, password, password2, company, agreed)
                        if (problem != null) onError(problem)
                        else onSubmit(server, email, password, Registration(name, company))
                    }
                },
                enabled = canSubmit,
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = C.frame,
                    disabledContainerColor = C.frame.copy(alpha = 0.5f),
                ),
            ) {
                // While loading, canSubmit is already false, so the disabled button shows a 20dp
                // spinner in place of its label.
                if (ui.busy) {
                    CircularProgressIndicator(
                        color = Color.White,
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(20.dp),
                    )
                } else {
                    Text(
                        if (registering) "注册" else "登录",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp,
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // Only password2 is cleared when the mode switches. Server, email, password, name,
            // company and agreed keep their values, so switching back and forth does not lose
            // them.
            TextButton(onClick = {
                registering = !registering
                password2 = ""
            }) {
                Text(
                    if (registering) "已有账号，去登录" else "还没有账号？注册",
                    color = C.tealDark,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * 首次登录：设置自己的新密码、同意协议后提交。
 */
@Composable
fun FirstLoginScreen(
    ui: UiState,
    onError: (String) -> Unit,
    onSubmit: (String) -> Unit,
    onOther: () -> Unit,
) {
    // This screen has no server or email field. The only value it sends on is the new password,
    // and the email in the subtitle comes from ui.user.
    var password by rememberSaveable { mutableStateOf("") }
    var password2 by rememberSaveable { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    var legal by rememberSaveable { mutableStateOf<String?>(null) }

    Box(
        Modifier
            .fillMaxSize()
            .background(C.page)
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (legal != null) LegalSheet(legal!!) { legal = null }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(C.card)
                .padding(horizontal = 24.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .size(52.dp)
                    .background(C.frame, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "M", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                )
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "设置你的密码",
                color = C.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
            // A null user or email yields an empty string, and the text then starts directly with
            // the comma.
            Text(
                "${ui.user?.email.orEmpty()}，管理员把你加进了团队。先设置你自己的密码。",
                color = C.muted, fontSize = 12.sp,
                textAlign = TextAlign.Center, lineHeight = 18.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 18.dp),
            )

            Field(password, { password = it }, "新密码（至少 8 位）", KeyboardType.Password, password = true)
            Field(password2, { password2 = it }, "再输一遍", KeyboardType.Password, password = true)
            // This is the same agreement row as in LoginScreen, but here the checkbox does not
            // gate the button. An unchecked box is instead reported through onError by
            // firstLoginProblem.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = agreed,
                    onCheckedChange = { agreed = it },
                    colors = CheckboxDefaults.colors(checkedColor = C.frame),
                )
                Text(
                    "我已阅读并同意",
                    color = C.ink2, fontSize = 12.sp,
                    modifier = Modifier.clickable { agreed = !agreed },
                )
                Text(
                    "《用户协议》", color = C.tealDark, fontSize = 12.sp,
                    modifier = Modifier.clickable { legal = "terms" },
                )
                Text(
                    "《隐私政策》", color = C.tealDark, fontSize = 12.sp,
                    modifier = Modifier.clickable { legal = "privacy" },
                )
            }
            Spacer(Modifier.height(10.dp))
            // The button is enabled whenever nothing is loading. On click, firstLoginProblem
            // decides between onError with its message and onSubmit with the password, and only
            // one of them runs.
            Button(
                onClick = {
                    val problem = firstLoginProblem(password, password2, agreed)
                    if (problem != null) onError(problem) else onSubmit(password)
                },
                enabled = !ui.busy,
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth().height(48.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = C.frame,
                    disabledContainerColor = C.frame.copy(alpha = 0.5f),
                ),
            ) {
                if (ui.busy) {
                    CircularProgressIndicator(
                        color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(20.dp),
                    )
                } else {
                    Text("开始使用", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                }
            }
            Spacer(Modifier.height(6.dp))
            // The click goes straight to the caller and touches none of this screen's local state.
            TextButton(onClick = onOther, content = LoginScreenSlots.otherAccountLabel)
        }
    }
}

/** 首次登录改密的输入校验——纯函数，null 表示通过。 */
fun firstLoginProblem(password: String, password2: String, agreed: Boolean): String? {
    // Length counts Kotlin String characters, which are UTF-16 units. For example, "1234567" is 7
    // and fails here before the match check, so a short pair that also differs reports only the
    // length problem.
    if (password.length < 8) return "密码至少 8 位"
    if (password != password2) return "两次输入的密码不一样"
    if (!agreed) return "请先阅读并同意《用户协议》和《隐私政策》"
    return null
}

/**
 * 注册表单的提交前校验。纯函数。
 * null = 通过；否则是给用户看的中文错误文案。
 */
fun registerProblem(
    name: String, email: String, password: String, password2: String,
    company: String, agreed: Boolean,
): String? {
    // isBlank treats whitespace-only input as empty, so a name of three spaces fails here. The
    // password only has to reach length 8, and spaces count toward that length.
    if (name.isBlank()) return "请填写用户名"
    if (email.isBlank() || password.length < 8) return "请输入邮箱和至少 8 位的密码"
    if (password != password2) return "两次输入的密码不一样"
    if (company.isBlank()) return "请填写公司名称"
    if (!agreed) return "请先阅读并同意《用户协议》和《隐私政策》"
    return null
}

/**
 * The label is drawn as a separate Text above the field rather than as the text field's own label.
 * Every instance asks the keyboard for a Next action, because the KeyboardOptions imeAction is
 * fixed rather than passed in.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
    ) {
        Text(
            label,
            color = C.ink2,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // The password flag only swaps the visual transformation to mask what is displayed. value
        // and onChange still carry the real text, so validation sees the actual characters.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Next,
            ),
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = C.ink,
                unfocusedBorderColor = C.line,
                cursorColor = C.ink,
            ),
        )
    }
}
