/*
 * Shows a full-screen dialog that plays a bundled raw video and may also show an interstitial ad.
 * Views are looked up in onCreateView and onViewCreated. onActivityCreated then resizes the video
 * frame and starts the ad load, and onStart configures the dialog window. One play button toggles
 * between pausing, which records resumePosition, and restarting, which reloads the raw resource
 * and seeks back to that position. onPause saves the position the same way, and onDestroy stops
 * playback.
 */
package com.pridelia.bigproject

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import androidx.fragment.app.DialogFragment
import com.pridelia.bigproject.utils.AppUtils
import com.pridelia.bigproject.utils.VipUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

class HowToUseFragment : DialogFragment(), View.OnClickListener {

    companion object {
        fun create(): HowToUseFragment {
            return HowToUseFragment()
        }
    }

    private lateinit var viewRoot: View
    private var videoView: VideoView? = null
    private var playButton: ImageView? = null
    private var videoContainer: FrameLayout? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Milliseconds into the video at the last pause. It starts at 0 and is only written on pause,
     * so completion does not reset it.
     */
    private var resumePosition = 0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Posted to the container's message queue so the resize runs after this callback returns.
        // Height is screen height minus status bar minus 140dp, and width is half of that. For
        // example, a 2000px screen with a 60px status bar and 420px for 140dp gives 1520 by 760.
        videoContainer!!.postDelayed({
            val lp = videoContainer!!.layoutParams
            lp.height = AppUtils.deviceHeight() - AppUtils.getStatusBarHeight() - AppUtils.dp2px(140f)
            lp.width = (lp.height / 2f).toInt()
            videoContainer!!.layoutParams = lp
        }, 0)

        loadInterstitialAd()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.click_tv -> {
                dismiss()
            }
            R.id.play_iv -> {
                if (videoView == null) {
                    return
                }

                // When playing, the current position is saved before pausing so the next press can
                // seek back to it.
                if (videoView!!.isPlaying) {
                    resumePosition = videoView!!.currentPosition
                    videoView!!.pause()
                    Log.d("HowToUseFragment", "pause currentProgress=$resumePosition")
                    playButton?.background = App.app.resources.getDrawable(R.mipmap.tv_pause)
                } else {
                    // Resuming stops the player, sets the raw resource URI again and seeks to the
                    // saved position instead of calling start on the paused player.
                    videoView!!.stopPlayback()
                    playButton?.background = App.app.resources.getDrawable(R.mipmap.tv_play)
                    val uri = Uri.parse("android.resource://" + App.app
                            .packageName + "/" + R.raw.how_to_use)
                    videoView?.setVideoURI(uri)
                    videoView?.seekTo(resumePosition)
                    videoView?.start()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before the dialog's content is set, so this runs ahead
        // of returning the view.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = LayoutInflater.from(activity).inflate(
                R.layout.fragment_share, container, false)
        // Kept so onViewCreated can look up the video view and back button from it.
        viewRoot = view

        val clickTv = view.findViewById<View>(R.id.click_tv)
        clickTv.setOnClickListener(this)

        playButton = view.findViewById(R.id.play_iv)
        videoContainer = view.findViewById<FrameLayout>(R.id.video_fl)
        playButton!!.setOnClickListener(this)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        videoView?.stopPlayback()
    }

    override fun onPause() {
        super.onPause()
        // Same save-then-pause step as the play button, so a later press can resume from this
        // position.
        if (videoView!!.isPlaying) {
            resumePosition = videoView!!.currentPosition
            videoView!!.pause()
            Log.d("HowToUseFragment", "pause currentProgress=$resumePosition")
            playButton?.background = App.app.resources.getDrawable(R.mipmap.tv_pause)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.let { dialog ->
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            val dm = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(dm)
            dialog.window?.let { window ->
                window.setDimAmount(0.5f)
                window.setGravity(Gravity.BOTTOM)
                // -1 is MATCH_PARENT, so the dialog window fills the screen in both directions.
                window.setLayout(-1, -1)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoView = viewRoot.findViewById<VideoView>(R.id.video_view)
        val backView = viewRoot.findViewById<View>(R.id.history_back_iv)
        backView.setOnClickListener { dismiss() }

        // Completion and error both only swap the button image. The error listener returns false,
        // so VideoView's default error handling still runs.
        videoView!!.setOnCompletionListener {
            playButton?.background = App.app.resources.getDrawable(R.mipmap.tv_pause)
        }
        videoView!!.setOnErrorListener { _, _, _ ->
            playButton?.background = App.app.resources.getDrawable(R.mipmap.tv_pause)
            false
        }
        // Posted so autoplay runs after this callback returns. It always starts from the beginning
        // because no seek is made here.
        videoView?.postDelayed({
            playButton?.background = App.app.resources.getDrawable(R.mipmap.tv_play)
            val uri = Uri.parse("android.resource://" +
                    App.app.packageName + "/" + R.raw.how_to_use)
            videoView?.setVideoURI(uri)
            videoView?.start()
        }, 0)
    }

    private fun loadInterstitialAd() {
        // Returns before touching MobileAds for VIP users, so interstitialAd stays null for them.
        if (VipUtils.checkIsVipUser()) {
            return
        }

        // MobileAds is initialized with the app id before the interstitial is built from the
        // start-use ad unit id.
        MobileAds.initialize(context, resources.getString(R.string.ADMOB_APP_ID_NEW))

        interstitialAd = InterstitialAd(context)
        interstitialAd?.adUnitId = resources.getString(R.string.INTERSTITIAL_AD_ID_START_USE)

        val adRequest = AdRequest.Builder().build()
        interstitialAd?.loadAd(adRequest)
        interstitialAd?.adListener = object : AdListener() {
            override fun onAdClosed() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d("MainActivity", "initInterstitialAd onAdFailedToLoad errorCode=$errorCode")
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdOpened() {
            }

            // The ad is shown as soon as it finishes loading. A load failure is only logged.
            override fun onAdLoaded() {
                interstitialAd?.show()
            }

            override fun onAdClicked() {
            }
        }
    }
}
