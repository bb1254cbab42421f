/*
 * Wraps one private SharedPreferences file behind a single app-wide instance. Each stored value is
 * exposed as a property that reads on every get and writes asynchronously with apply on every set.
 * The login fields, vipTime, currentTime and payPriceStr feed VipUtils, which treats a user as
 * logged in when pwd, email and loginId are all non-empty. The string setters skip null or empty
 * input, so logout is the only way those keys get removed.
 */
package com.pridelia.bigproject.utils

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.pridelia.bigproject.App

//保存sp
class SPUtils private constructor(val context: Context) {
    companion object {
        private const val PREFERENCE_NAME = "liuliu_clean"

        private const val KNOW_IT = "know_it"
        private const val KNOW_IT_OLD = "know_it_old"
        private const val IS_ALREADY_TRY = "is_already_try"
        private const val LOVE_COUNT = "love_count"
        private const val IS_GOOGLE_PLAY = "google_play"
        private const val RECOMMEND_APP = "recommend_app"
        private const val REFRESH_INTERVAL = "refresh_interval"
        private const val KEY_LOCATION_TOP = "key_location_top"
        private const val KEY_LOCATION_LEFT = "key_location_left"
        private const val KEY_PWD = "key_pwd"
        private const val KEY_EMAIL = "key_email"
        private const val KEY_LOGIN_ID = "key_login_id"
        private const val KEY_VIP_TIME = "key_vip_time"
        private const val KEY_SHOW_LOCATION = "key_show_location"
        private const val COUNT_AVAILABLE = "count_available"
        private const val KEY_TEST_MODEL = "key_test_model"
        private const val KEY_SHOW_PAY = "key_show_pay"
        private const val KEY_PAY_PRICE = "key_pay_price"
        private const val KEY_CURRENT_TIME = "key_current_time"
        private const val KEY_UPDATE_REQUEST = "key_update_request"

        /**
         * Built on first access from App.getInstance(). The key constants are private, so every
         * read and write goes through the properties below.
         */
        val INSTANCE: SPUtils by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SPUtils(App.getInstance())
        }
    }

    /**
     * The file is opened on the first property access, and the same SharedPreferences object then
     * serves every later call.
     */
    private val mSharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(
            PREFERENCE_NAME,
            Context.MODE_PRIVATE
        )
    }

    var isKnowIt: Boolean
        get() = mSharedPreferences.getBoolean(KNOW_IT, false)
        set(knowIt) {
            mSharedPreferences.edit().putBoolean(KNOW_IT, knowIt).apply()
        }

    var isKnowItOld: Boolean
        get() = mSharedPreferences.getBoolean(KNOW_IT_OLD, false)
        set(knowIt) {
            mSharedPreferences.edit().putBoolean(KNOW_IT_OLD, knowIt).apply()
        }

    var isAlreadyTry: Boolean
        get() = mSharedPreferences.getBoolean(IS_ALREADY_TRY, false)
        set(value) {
            mSharedPreferences.edit().putBoolean(IS_ALREADY_TRY, value).apply()
        }

    /**
     * Reads 50 until a value has been stored.
     */
    var loveCount: Int
        get() = mSharedPreferences.getInt(LOVE_COUNT, 50)
        set(value) {
            mSharedPreferences.edit().putInt(LOVE_COUNT, value).apply()
        }

    var canShow: Boolean
        /**
         * Makes the Java getter canShow() instead of getCanShow(); reads true when nothing is
         * stored.
         */
        @JvmName("canShow")
        get() = mSharedPreferences.getBoolean(RECOMMEND_APP, true)
        set(value) {
            mSharedPreferences.edit().putBoolean(RECOMMEND_APP, value).apply()
        }

    var isGooglePlay: Boolean
        get() = mSharedPreferences.getBoolean(IS_GOOGLE_PLAY, false)
        set(value) {
            mSharedPreferences.edit().putBoolean(IS_GOOGLE_PLAY, value).apply()
        }

    /**
     * Reads 500 until a value has been stored.
     */
    var intervalTime: Long
        get() = mSharedPreferences.getLong(REFRESH_INTERVAL, 500L)
        set(value) {
            mSharedPreferences.edit().putLong(REFRESH_INTERVAL, value).apply()
        }

    var locationTop: Int
        get() = mSharedPreferences.getInt(KEY_LOCATION_TOP, 0)
        set(value) {
            mSharedPreferences.edit().putInt(KEY_LOCATION_TOP, value).apply()
        }

    var locationLeft: Int
        get() = mSharedPreferences.getInt(KEY_LOCATION_LEFT, 0)
        set(value) {
            mSharedPreferences.edit().putInt(KEY_LOCATION_LEFT, value).apply()
        }

    /**
     * Null or empty input is ignored and the old value stays, so this key is cleared only through
     * logout.
     */
    var pwd: String?
        get() = mSharedPreferences.getString(KEY_PWD, null)
        set(value) {
            if (TextUtils.isEmpty(value)) {
                return
            }
            mSharedPreferences.edit().putString(KEY_PWD, value).apply()
        }

    var email: String?
        get() = mSharedPreferences.getString(KEY_EMAIL, null)
        set(value) {
            if (TextUtils.isEmpty(value)) {
                return
            }
            mSharedPreferences.edit().putString(KEY_EMAIL, value).apply()
        }

    var loginId: String?
        get() = mSharedPreferences.getString(KEY_LOGIN_ID, null)
        set(value) {
            if (TextUtils.isEmpty(value)) {
                return
            }
            mSharedPreferences.edit().putString(KEY_LOGIN_ID, value).apply()
        }
    /**
     * VipUtils compares this with currentTime / 1000, so it is read as seconds against a
     * currentTime in milliseconds. With both at their default of 0, the check 0 <= 0 marks the
     * user as expired.
     */
    var vipTime: Long
        get() = mSharedPreferences.getLong(KEY_VIP_TIME, 0L)
        set(value) {
            mSharedPreferences.edit().putLong(KEY_VIP_TIME, value).apply()
        }

    var isShowLocation: Boolean
        get() = mSharedPreferences.getBoolean(KEY_SHOW_LOCATION, true)
        set(value) {
            mSharedPreferences.edit().putBoolean(KEY_SHOW_LOCATION, value).apply()
        }
    var isCountAvailable: Boolean
        get() = mSharedPreferences.getBoolean(COUNT_AVAILABLE, false)
        set(value) {
            mSharedPreferences.edit().putBoolean(COUNT_AVAILABLE, value).apply()
        }
    var isTestModel: Boolean
        get() = mSharedPreferences.getBoolean(KEY_TEST_MODEL, false)
        set(value) {
            mSharedPreferences.edit().putBoolean(KEY_TEST_MODEL, value).apply()
        }

    /**
     * Reads 1 until a value has been stored.
     */
    var showPay: Int
        get() = mSharedPreferences.getInt(KEY_SHOW_PAY, 1)
        set(value) {
            mSharedPreferences.edit().putInt(KEY_SHOW_PAY, value).apply()
        }
    /**
     * Holds two integers in tenths joined by '&'. VipUtils.parsePriceList turns the default
     * "100&15" into "10" and "1.5".
     */
    var payPriceStr: String
        get() = mSharedPreferences.getString(KEY_PAY_PRICE, "100&15")!!
        set(value) {
            if (TextUtils.isEmpty(value)) {
                return
            }
            mSharedPreferences.edit().putString(KEY_PAY_PRICE, value).apply()
        }

    /**
     * Stays 0 until set, and while it is 0, any positive vipTime counts as still valid.
     */
    var currentTime: Long
        get() = mSharedPreferences.getLong(KEY_CURRENT_TIME, 0L)
        set(value) {
            mSharedPreferences.edit().putLong(KEY_CURRENT_TIME, value).apply()
        }

    /**
     * Removes the three credential keys and vipTime, which turns VipUtils.checkLogin false. Each
     * remove is applied in turn on the same editor.
     */
    fun logout() {
        mSharedPreferences.edit().apply {
            remove(KEY_PWD).apply()
            remove(KEY_EMAIL).apply()
            remove(KEY_LOGIN_ID).apply()
            remove(KEY_VIP_TIME).apply()
        }
    }
}
