/*
 * Runs a discovery panel screen, wired up by Dagger and driven by a Mosby presenter. Three stacked
 * ring images spin continuously while the presenter loads data. Avatar bitmaps are pinned at
 * random angles on those rings, one ring after another. The presenter reaches the fragment only
 * through the view methods, which let it stop the spinner, fetch bitmaps, ask for Bluetooth, read
 * the location, open DiscoverFragment or signal completion through the subject given to
 * newInstance.
 */
package com.melvovio.app.modules.telratix.discover.discoverpanel

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity.RESULT_CANCELED
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.LocationGetter
import com.telratix.loopdmodules.util.RxPermissionsModule
import com.melvovio.app.modules.telratix.discover.DiscoverFragment
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.westpac2017600000078.R

import java.util.concurrent.TimeUnit

import rx.subjects.PublishSubject

import timber.log.Timber

class DiscoverPanelFragment : MvpFragment<DiscoverPanelView, DiscoverPanelPresenter>(),
    DiscoverPanelView {


    private lateinit var discoverPanelComponent: DiscoverPanelComponent
    private lateinit var fragmentUtil: FragmentUtil
    private lateinit var rootView: View

    /**
     * Set only by newInstance; a fragment built through its no-arg constructor, as on system
     * recreation, keeps null here, so closePanel then emits nothing.
     */
    private var discoverPanelCompletedSubject: PublishSubject<Void>? = null

    //Progress bar is made of 3 different layers that will be rotated in different directions to make it look like it's spinning
    private lateinit var progressBarAnimator1: ObjectAnimator
    private lateinit var progressBarAnimator2: ObjectAnimator
    private lateinit var progressBarAnimator3: ObjectAnimator

    /**
     * Holds the presenter's callback between requestEnableBluetooth and onActivityResult; a second
     * request before the result replaces the first callback.
     */
    private var enableBluetoothCallback: ((Boolean) -> Unit)? = null


    /**
     * Reads discoverPanelComponent, so it depends on injectDependencies having run; otherwise the
     * lateinit access throws.
     */
    override fun createPresenter(): DiscoverPanelPresenter {
        return discoverPanelComponent.presenter()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so the component already exists whenever the
        // superclass lifecycle asks for the presenter.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.telratix_fragment_discover_panel, container, false)

        return rootView
    }


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The animators need rootView from onCreateView, and the spinner is started before
        // loadData so the presenter's work runs behind it until it calls stopDiscoveringAnimation.
        initViews()

        presenter.loadData()
    }


    private fun injectDependencies() {

        // context and activity are read here, during onCreate, while the fragment is attached;
        // each module receives the one it needs.
        discoverPanelComponent = DaggerDiscoverPanelComponent.builder()
            .fragmentUtilModule(FragmentUtilModule(this))
            .discoverPanelModule(DiscoverPanelModule(context))
            .userServiceModule(UserServiceModule(context))
            .realmHandlerModule(RealmHandlerModule(context))
            .tcDbServiceModule(TcDbServiceModule(context))
            .rxPermissionsModule(RxPermissionsModule(activity))
            .build()

        fragmentUtil = discoverPanelComponent.fragmentUtil()
    }


    fun initViews() {
        initProgressBarAnimations()
        startDiscoveringAnimation()
    }


    /**
     * The middle ring turns from 0 to -360 degrees, so it spins against the other two.
     */
    private fun initProgressBarAnimations() {
        progressBarAnimator1 =
            ObjectAnimator.ofFloat(rootView.findViewById<ImageView>(R.id.progressBar1),
                "rotation",
                0f,
                360f)

        progressBarAnimator2 =
            ObjectAnimator.ofFloat(rootView.findViewById<ImageView>(R.id.progressBar2),
                "rotation",
                0f,
                -360f)

        progressBarAnimator3 =
            ObjectAnimator.ofFloat(rootView.findViewById<ImageView>(R.id.progressBar3),
                "rotation",
                0f,
                360f)

        initProgressBarAnimations(progressBarAnimator1)
        initProgressBarAnimations(progressBarAnimator2)
        initProgressBarAnimations(progressBarAnimator3)
    }


    /**
     * Each ring makes one linear turn per PROGRESS_BAR_ROTATION_DURATION (2000 ms) and repeats
     * until cancelled.
     */
    private fun initProgressBarAnimations(animator: ObjectAnimator) {
        animator.repeatCount = ValueAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.duration = PROGRESS_BAR_ROTATION_DURATION
    }


    override fun startDiscoveringAnimation() {
        progressBarAnimator1.start()
        progressBarAnimator2.start()
        progressBarAnimator3.start()
    }


    /**
     * cancel stops each ring at its current angle without resetting rotation to 0.
     */
    override fun stopDiscoveringAnimation() {
        progressBarAnimator1.cancel()
        progressBarAnimator2.cancel()
        progressBarAnimator3.cancel()
    }


    /**
     * Blocks the calling thread for up to timeout seconds; any failure, including a timeout, is
     * logged and turned into null.
     */
    override fun loadBitmap(url: String, width: Int, height: Int, timeout: Long): Bitmap? {
        Timber.d("loadBitmap: $url")

        return try {
            Glide.with(this)
                .asBitmap()
                .load(url)
                .into(width, height)
                .get(timeout, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }


    /**
     * Handler() binds to the calling thread's looper, so this must run on a looper thread. For
     * example, five bitmaps with delay 500 post indexes 0, 1 and 2 at 0, 500 and 1000 ms and
     * ignore the other two.
     */
    override fun putAvatarsToScreen(avatarBitmaps: List<Bitmap>, delay: Long) {
        // At most three levels, each one shown one delay after the previous
        for (i in avatarBitmaps.indices.takeWhile { index -> index < 3 }) {
            val delayMillis: Long = i * delay
            Handler().postDelayed({ addAvatar(i, avatarBitmaps[i]) }, delayMillis)
        }
    }


    /**
     * Posted runnables may fire after the fragment is detached, when context is gone, so nothing
     * is added unless isAdded. Level 0 uses ring 1 at 40 dp, level 1 uses ring 2 at 35 dp, and any
     * other level uses ring 3 at 30 dp.
     */
    internal fun addAvatar(level: Int, avatarBitmap: Bitmap) {

        if (isAdded) {

            when (level) {
                0   ->
                    addAvatar(rootView.findViewById<ImageView>(R.id.progressBar1),
                        avatarBitmap,
                        GeneralUtil.convertDpToPixel(AVATAR_SIZE_LEVEL_0_IN_DP, context).toInt(),
                        GeneralUtil.convertDpToPixel(AVATAR_SIZE_LEVEL_0_IN_DP, context).toInt())
                1   ->
                    addAvatar(rootView.findViewById<ImageView>(R.id.progressBar2),
                        avatarBitmap,
                        GeneralUtil.convertDpToPixel(AVATAR_SIZE_LEVEL_1_IN_DP, context).toInt(),
                        GeneralUtil.convertDpToPixel(AVATAR_SIZE_LEVEL_1_IN_DP, context).toInt())
                else    ->
                    addAvatar(rootView.findViewById<ImageView>(R.id.progressBar3),
                        avatarBitmap,
                        GeneralUtil.convertDpToPixel(AVATAR_SIZE_LEVEL_2_IN_DP, context).toInt(),
                        GeneralUtil.convertDpToPixel(AVATAR_SIZE_LEVEL_2_IN_DP, context).toInt())
            }
        }
    }


    private fun addAvatar(
        circularView: View,
        avatarBitmap: Bitmap,
        avatarWidth: Int,
        avatarHeight: Int
    ) {

        // A random value from 0 up to 360, handed to cos and sin in addAvatarView.
        val angle = Math.random() * 360

        // Half the ring's laid-out width; if the ring has not been measured yet this is 0, and the
        // avatar lands on the container's center.
        val radius = (circularView.width / 2).toDouble()

        val avatarImage = createAvatarImageView(context,
            avatarWidth,
            avatarHeight,
            avatarBitmap)

        addAvatarView(rootView.findViewById<RelativeLayout>(R.id.avatarsContainer),
            avatarImage,
            radius,
            angle)
    }


    private fun createAvatarImageView(
        context: Context,
        width: Int,
        height: Int,
        avatarBitmap: Bitmap
    ): ImageView {
        val avatarImage = ImageView(context)

        // Crops the bitmap to a circle and fades it in over 300 ms.
        val requestOptions = RequestOptions().circleCrop()
        Glide.with(this)
            .load(avatarBitmap)
            .apply(requestOptions)
            .transition(DrawableTransitionOptions.withCrossFade(300))
            .into(avatarImage)

        // x and y temporarily hold the avatar size, used by addAvatarView to center it
        avatarImage.x = width.toFloat()
        // These placeholder values are overwritten by addAvatarView once the real position is
        // known.
        avatarImage.y = height.toFloat()

        avatarImage.layoutParams = ViewGroup.LayoutParams(width, height)

        return avatarImage
    }


    private fun addAvatarView(
        parentView: ViewGroup,
        childView: View,
        radius: Double,
        angle: Double
    ) {
        // Centers the avatar on the ring point. Example: a 400×400 container, radius 100, cos
        // giving 1 and a 40 px avatar give x = 200 + 100 − 20 = 280, and with sin giving 0, y =
        // 200 + 0 − 20 = 180.
        val x = parentView.measuredWidth / 2 + Math.cos(angle) * radius - childView.x / 2
        val y = parentView.measuredHeight / 2 + Math.sin(angle) * radius - childView.y / 2

        childView.x = x.toFloat()
        childView.y = y.toFloat()

        // The view is added only after its x and y hold the final position, because the earlier
        // values are just its size.
        parentView.addView(childView)
    }


    override fun requestEnableBluetooth(callback: (Boolean) -> Unit) {
        enableBluetoothCallback = callback

        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only REQUEST_ENABLE_BT results are handled here. Any result code other than
        // RESULT_CANCELED counts as enabled.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_CANCELED) {
                enableBluetoothCallback?.invoke(false)
            } else {
                enableBluetoothCallback?.invoke(true)
            }

            // Cleared so a later result cannot fire the same callback twice.
            enableBluetoothCallback = null
        }

        // Runs for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any?) {
        GeneralUtil.showToast(context, text, resId, duration, *strParams)
    }


    override fun closePanel() {
        // Void has no instance, so null is the only value that can be emitted; whoever subscribed
        // to the subject decides how the panel closes.
        discoverPanelCompletedSubject?.onNext(null)
    }


    override fun navigateToDiscoverPage() {
        // Shown as a dialog through FragmentUtil, under DiscoverFragment.TAG.
        fragmentUtil.showDialogFragment(DiscoverFragment.newInstance(), DiscoverFragment.TAG)
    }


    override fun getDeviceLocation(callback: LocationGetter.LocationResult) {
        LocationGetter().getLocation(context, callback)
    }


    companion object {
        const val TAG = "DiscoverPanelFragment"

        private const val AVATAR_SIZE_LEVEL_0_IN_DP = 40f
        private const val AVATAR_SIZE_LEVEL_1_IN_DP = 35f
        private const val AVATAR_SIZE_LEVEL_2_IN_DP = 30f


        /**
         * Use this factory rather than the constructor, since it is the only place the completion
         * subject gets attached.
         */
        fun newInstance(discoverPanelCompletedSubject: PublishSubject<Void>): DiscoverPanelFragment {
            val fragment = DiscoverPanelFragment()
            fragment.discoverPanelCompletedSubject = discoverPanelCompletedSubject

            return fragment
        }


        /**
         * Identifies the Bluetooth enable request when the result comes back in onActivityResult.
         */
        private const val REQUEST_ENABLE_BT = 1
        const val PROGRESS_BAR_ROTATION_DURATION = 2000L   //milliseconds
    }
}
