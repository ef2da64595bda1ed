/*
 * Shows a full-screen translucent dialog for editing one contact's note, with an optional image
 * transition that animates it in and out. newInstance stores the contact id in the arguments and
 * keeps the bitmap in a field. onCreate builds the Dagger component from that id and, when a
 * bitmap is present, sizes the preview and creates the transition helper before any view exists.
 * Tapping the image or the save button hides the keyboard and passes the typed text to
 * presenter.updateNote. Back presses and dismissWithTransition run the exit animation, whose
 * listener then calls dismiss; a back press during the enter animation waits until that animation
 * ends.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.FragmentTransitionHelper
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.MvpDialogFragment
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.makeramen.roundedimageview.RoundedImageView
import com.nineoldandroids.animation.Animator
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R

class NoteEditDialogFragment : MvpDialogFragment<NoteEditDialogView, NoteEditDialogPresenter>(),
    NoteEditDialogView {

    private lateinit var fragmentUtil: FragmentUtil

    private var exitAnimatorListener: Animator.AnimatorListener? = null
    /**
     * Set by a back press while a transition runs; the enter-animation listener checks it to
     * replay the dismissal once the animation ends.
     */
    private var mIsBackClicked = false
    private lateinit var noteEditDialogComponent: NoteEditDialogComponent
    private var fragmentTransitionHelper: FragmentTransitionHelper? = null
    private var transitionBitmap: Bitmap? = null
    private var previewImageHeight = 300f
    private lateinit var rootView: View

    // --------------------------------------------------------------------------------------------
    // LifeCycle Methods
    // --------------------------------------------------------------------------------------------
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // ADJUST_RESIZE shrinks the window when the keyboard opens instead of covering the note
        // field, and STATE_HIDDEN keeps the keyboard closed when the dialog first appears.
        dialog.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing argument gives contact id 0. createPresenter reads the lateinit
        // noteEditDialogComponent, so the component is built before the base class's onCreate.
        injectDependencies(arguments?.getLong(ARG_CONTACT_ID) ?: 0L)
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created, to take effect.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
        // transitionBitmap is only set by newInstance; a dialog the system recreates (after a
        // rotation or process death) has none, and opens and closes without the transition. This
        // also overwrites the default previewImageHeight before any view is built.
        transitionBitmap?.let { initFragmentTransitionHelper(it, { }) }
        // This listener is handed to the helper in dismissWithTransition, so it must exist before
        // any exit animation can start.
        initExitAnimatorListener()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_note_edit, container, false)
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null when no bitmap was given, and the dialog then appears without a transition.
        fragmentTransitionHelper?.onViewCreated(rootView)
        initTheme()
        initViews()
        // Runs last because setNote writes into rootView, which has to be inflated and themed
        // first.
        presenter.bindLayoutWithDb()
    }

    private fun initTheme() {
        ViewThemeHelper.changeViewBackgroundColor(rootView, LO.getLo("buttonBackgroundColor"))
        ViewThemeHelper.changeViewBackgroundColor(
            rootView.findViewById(R.id.fakeEditingLayout),
            LO.getLo("buttonBackgroundColor")
        )
        // Applies the "DARK" theme only to the note text and title views inside rootView.
        ViewThemeHelper.initViewThemeById(
            "DARK",
            rootView,
            R.id.noteText,
            R.id.noteTitle
        )
    }

    private fun initViews() {
        initTransitionImage()
        // The image and the save button do the same thing: they close the keyboard and send the
        // current text to the presenter.
        rootView.findViewById<RoundedImageView?>(R.id.transitionImage).setOnClickListener {
            GeneralUtil.hideSoftKeyboard(view)
            presenter.updateNote(rootView.findViewById<EditText>(R.id.noteText).text.toString())
        }

        rootView.findViewById<TextView?>(R.id.saveButton).setOnClickListener {
            GeneralUtil.hideSoftKeyboard(view)
            presenter.updateNote(rootView.findViewById<EditText>(R.id.noteText).text.toString())
        }
    }

    private fun initTransitionImage() {
        transitionBitmap?.let {
            // The width is scaled to keep the bitmap's aspect ratio. For example, a 400x200 bitmap
            // with previewImageHeight 300 gets a 600x300 slot.
            rootView.findViewById<RoundedImageView>(R.id.transitionImage).layoutParams =
                FrameLayout.LayoutParams(
                    (previewImageHeight * it.width / it.height).toInt(),
                    previewImageHeight.toInt()
                )
            rootView.findViewById<RoundedImageView>(R.id.transitionImage).setImageBitmap(it)
        }
    }

    private fun initFragmentTransitionHelper(
        transitionBitmap: Bitmap,
        onPageStart: () -> Unit = { },
    ) {
        val imageScale = 0.5f
        val transitionDuration = 500
        // With imageScale 0.5 the dialog height is taken as twice the bitmap height, so an 800 px
        // high bitmap gives 1600.
        val dialogHeight = transitionBitmap.height / imageScale
        // The preview keeps the dialog height minus three top gaps and the edit box (3*22+200 =
        // 266 dp). If that converts to 532 px, then 1600-532 = 1068 px.
        previewImageHeight = dialogHeight -
            GeneralUtil.convertDpToPixel(
                PREVIEW_IMAGE_SPACE_TO_TOP * 3 + EDIT_TEXT_HEIGHT,
                context
            )
        val heightAfterAnimation = previewImageHeight
        // For a 600x800 bitmap: 600*1068/800 = 801 px wide after the animation.
        val widthAfterAnimation =
            transitionBitmap.width * heightAfterAnimation / transitionBitmap.height
        val centerY = dialogHeight / 2
        val imageCenterY =
            (
                GeneralUtil.convertDpToPixel(PREVIEW_IMAGE_SPACE_TO_TOP, context) +
                    previewImageHeight / 2
                )
        // This is the offset from the dialog center to the preview center. With 22 dp = 44 px:
        // 44+534 = 578, minus centerY 800, gives -222, so the image ends 222 px above center.
        // transitionX 0 keeps it centered horizontally.
        val transitionY = (imageCenterY - centerY).toInt()
        val transitionX = 0
        fragmentTransitionHelper = FragmentTransitionHelper(
            this,
            transitionBitmap,
            imageScale,
            widthAfterAnimation.toInt(),
            heightAfterAnimation.toInt(),
            transitionX,
            transitionY,
            transitionDuration
        )
        fragmentTransitionHelper?.let {
            // Once the enter animation is over, start the page and replay a back press made during it
            it.setEnterAnimationListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // After this flag is cleared, later back presses go straight to
                    // dismissWithTransition instead of being deferred.
                    it.setIsDuringTransition(false)
                    onPageStart()
                    if (mIsBackClicked) {
                        // Replays a back press that was consumed while the enter animation ran.
                        dismissWithTransition()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }
    }

    private fun initExitAnimatorListener() {
        exitAnimatorListener = object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // The dialog closes only once the exit animation finishes, so the image is seen
                // shrinking back first.
                dismiss()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Set in onResume, so each resume replaces the listener on the current dialog.
        dialog.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // During either transition the press is only recorded and consumed. The enter
                    // listener acts on it later, and during the exit animation it changes nothing
                    // because dismiss follows anyway.
                    if (fragmentTransitionHelper != null && fragmentTransitionHelper!!.isDuringTransition()) {
                        mIsBackClicked = true
                        return@setOnKeyListener true
                    }
                    dismissWithTransition()
                }
                // ACTION_UP of back is also consumed, so the dialog's default handling never
                // closes it without the animation.
                true
            } else {
                false
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // MVP Methods
    // --------------------------------------------------------------------------------------------
    override fun createPresenter(): NoteEditDialogPresenter {
        return noteEditDialogComponent.presenter()
    }

    override fun dismissWithTransition() {
        // Without a helper, meaning no bitmap was given, the dialog closes at once with no
        // animation.
        fragmentTransitionHelper?.let {
            // Marks the exit as a transition so that back presses during it are swallowed by the
            // key listener.
            it.setIsDuringTransition(true)
            GeneralUtil.hideSoftKeyboard(view)
            // The helper is created only from a non-null transitionBitmap in onCreate, so the
            // bitmap is set whenever this branch runs.
            it.startExitAnimation(transitionBitmap!!, exitAnimatorListener)
        } ?: dismiss()
    }

    override fun setNote(text: String) {
        rootView.findViewById<EditText>(R.id.noteText).setText(text)
    }

    // --------------------------------------------------------------------------------------------
    // Utility Methods
    // --------------------------------------------------------------------------------------------
    override fun haveInternet(): Boolean {
        return GeneralUtil.haveInternet(context)
    }

    override fun showLoadingView() {
        fragmentUtil.showLoadingDialog()
    }

    override fun dismissLoadingView() {
        fragmentUtil.dismissLoadingDialog()
    }

    override fun isLoadingViewShowing(): Boolean {
        return fragmentUtil.isLoadingDialogShowing()
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        GeneralUtil.showToast(context, text, resId, duration, *strParams)
    }

    override fun showCroutonWithVibrate(text: String?, resId: Int?, vararg strParams: Any) {
        // The cast requires the inflated layout's root to be a ViewGroup for the crouton to attach
        // to.
        GeneralUtil.showCrouton(activity, text, resId, rootView as ViewGroup, *strParams)
        GeneralUtil.vibrate(context)
    }

    // --------------------------------------------------------------------------------------------
    // DI Methods
    // --------------------------------------------------------------------------------------------
    private fun injectDependencies(contactId: Long) {
        // Only NoteEditDialogModule gets the contact id; the service and Realm modules are built
        // from the fragment's context, which is available because this runs from onCreate.
        noteEditDialogComponent = DaggerNoteEditDialogComponent.builder()
            .fragmentUtilModule(FragmentUtilModule(this))
            .noteEditDialogModule(NoteEditDialogModule(contactId))
            .userServiceModule(UserServiceModule(context))
            .realmHandlerModule(RealmHandlerModule(context))
            .tcDbServiceModule(TcDbServiceModule(context))
            .build()
        fragmentUtil = noteEditDialogComponent.fragmentUtil()
    }

    companion object {
        private const val ARG_CONTACT_ID = "ARG_CONTACT_ID"
        const val TAG = "NoteEditDialogFragment"
        /**
         * These two dp values feed the preview-height and offset math in
         * initFragmentTransitionHelper.
         */
        private const val PREVIEW_IMAGE_SPACE_TO_TOP = 22f
        private const val EDIT_TEXT_HEIGHT = 200f

        /**
         * The contact id goes into the arguments so that onCreate can read it, including after
         * recreation, while the bitmap is only assigned to the field.
         */
        fun newInstance(contactId: Long, transitionBitmap: Bitmap): NoteEditDialogFragment {
            return NoteEditDialogFragment().apply {
                this.transitionBitmap = transitionBitmap
                arguments = Bundle().apply {
                    putLong(ARG_CONTACT_ID, contactId)
                }
            }
        }
    }
}
