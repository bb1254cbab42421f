/*
 * Extension properties that give any Activity typed views of activity_login by id. Each read calls
 * findViewById again, so nothing is cached. They only return views once that layout has been set
 * on the activity.
 */
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.pridelia.bigproject.R
import com.pridelia.bigproject.widget.LoadingProgress

// The views of activity_login, as Kotlin Android Extensions would give them to LoginActivity.
val Activity.login_bt: TextView get() = findViewById(R.id.login_bt)
/**
 * Typed as LoadingProgress so that login code can call show, hide and isShowing on it directly.
 */
val Activity.loadingView: LoadingProgress get() = findViewById(R.id.loadingView)
val Activity.email_et: EditText get() = findViewById(R.id.email_et)
val Activity.pwd_et: EditText get() = findViewById(R.id.pwd_et)
val Activity.register_tv: TextView get() = findViewById(R.id.register_tv)
val Activity.login_forget_tv: TextView get() = findViewById(R.id.login_forget_tv)
val Activity.back_iv: ImageView get() = findViewById(R.id.back_iv)
