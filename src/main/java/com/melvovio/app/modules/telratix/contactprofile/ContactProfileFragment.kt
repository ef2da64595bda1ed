/*
 * Shows one contact's profile screen and forwards all data work to a presenter. The contact id
 * comes from the fragment arguments and seeds a Dagger component, which supplies the presenter and
 * helpers. After inflation the fragment applies the theme, wires the call, email and message
 * buttons to presenter actions, and adds four card fragments in containers it creates itself. Only
 * then is the presenter started, and it calls back through the ContactProfileView methods to fill
 * in the avatar, name, title, button states and navigation.
 */
package com.melvovio.app.modules.telratix.contactprofile

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.RxPermissionsModule
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.melvovio.app.modules.telratix.contactprofile.interests.InterestsCardFragment
import com.melvovio.app.modules.telratix.contactprofile.metrecord.MetRecordCardFragment
import com.melvovio.app.modules.telratix.contactprofile.note.NoteCardFragment
import com.melvovio.app.modules.telratix.contactprofile.status.StatusCardFragment
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.modules.telratix.util.TCAnalyticsHelper
import com.melvovio.app.utils.LO
import com.melvovio.app.utils.Navigation
import com.melvovio.app.utils.localization.Localization
import com.melvovio.westpac2017600000078.R

import kotlin.properties.Delegates

class ContactProfileFragment : MvpFragment<ContactProfileView, ContactProfilePresenter>(), ContactProfileView {

    /**
     * notNull delegate: if onCreate finds no arguments bundle, this is never assigned, and the
     * read in injectDependencies throws IllegalStateException.
     */
    private var contactId: Long by Delegates.notNull()
    private lateinit var rootView: View
    private lateinit var contactProfileComponent: ContactProfileComponent
    private lateinit var fragmentUtil: FragmentUtil

    companion object {
        private const val ARG_CONTACT_ID = "ARG_CONTACT_ID"

        /**
         * Builds an Intent whose extras carry the contact id under ARG_CONTACT_ID, the same key
         * onCreate reads back from the arguments.
         */
        fun getCallingIntent(contactId: Long): Intent =
            Intent().apply {
                val bundle = Bundle()
                bundle.putLong(ARG_CONTACT_ID, contactId)
                putExtras(bundle)
            }
    }

    /**
     * Every module gets this fragment's context or activity, so this must run once the fragment is
     * attached.
     */
    private fun injectDependencies(contactId: Long) {
        contactProfileComponent = DaggerContactProfileComponent.builder()
            .fragmentUtilModule(FragmentUtilModule(this))
            .contactProfileModule(ContactProfileModule(contactId))
            .userServiceModule(UserServiceModule(context))
            .realmHandlerModule(RealmHandlerModule(context))
            .tcDbServiceModule(TcDbServiceModule(context))
            .rxPermissionsModule(RxPermissionsModule(activity))
            .build()
        // Kept in a field so the card containers and presenter share the component's single helper
        // instance rather than building new ones.
        fragmentUtil = contactProfileComponent.fragmentUtil()
    }

    /**
     * Reads the lateinit component, so it only works after injectDependencies has run.
     */
    override fun createPresenter(): ContactProfilePresenter =
        contactProfileComponent.presenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        arguments?.let {
            contactId = it.getLong(ARG_CONTACT_ID)
        }

        // Runs before super.onCreate so the component already exists if the MVP base asks for the
        // presenter during its own onCreate.
        injectDependencies(contactId)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_contact_profile, container, false)
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTheme()
        initViews()

        // Runs last, after the views and click listeners exist, because the presenter responds
        // through the view methods below, which look up children of rootView.
        presenter.init()
        presenter.bindLayoutWithDb()
    }

    fun initTheme() {
        ViewThemeHelper.initViewThemeById("LIGHT", rootView,
            2131690307,
            2131690308)

        ViewThemeHelper.changeViewColor(rootView,
            LO.getLo("buttonBackgroundColor"),
            R.id.emailButton, R.id.callButton, R.id.cardsContainer)

        ViewThemeHelper.changeViewColor(rootView,
            Color.WHITE, R.id.mailIcon, R.id.emailText, R.id.callIcon, R.id.callText)

    }

    fun initViews() {

        //Init actionbar
        val actionbar = (activity as AppCompatActivity).supportActionBar
        // requireNotNull throws if the host activity has no support action bar; the cast likewise
        // requires an AppCompatActivity host.
        ActionBarHelper(context, requireNotNull(actionbar)).initActionbar(arguments)

        rootView.findViewById<LinearLayout>(R.id.callButton).setOnClickListener { presenter.callContact() }
        rootView.findViewById<LinearLayout>(R.id.emailButton).setOnClickListener { presenter.sendEmail() }
        rootView.findViewById<ImageView>(R.id.messageButton).setOnClickListener { presenter.onMessageButtonClick() }

        initCards()
    }

    private fun initCards() {
        val contentView = activity?.findViewById<ViewGroup>(android.R.id.content) //Find the root view
        // The cards are added only when the activity content view is found; the note card also
        // receives that view. The call order sets the order in which the containers are appended
        // to cardsContainer.
        contentView?.let {
            addCardWithFragment(MetRecordCardFragment.newInstance(contactId), MetRecordCardFragment.TAG)
            addCardWithFragment(InterestsCardFragment.newInstance(contactId), InterestsCardFragment.TAG)
            addCardWithFragment(StatusCardFragment.newInstance(contactId), StatusCardFragment.TAG)
            addCardWithFragment(NoteCardFragment.newInstance(contactId, it), NoteCardFragment.TAG)
        }
    }

    /**
     * Wraps one card fragment in a fresh LinearLayout and appends it to cardsContainer, so each
     * call adds one more card.
     */
    private fun addCardWithFragment(fragment: Fragment, tag: String) {

        val aCardContainer = LinearLayout(context)

        //the container needs its own id so the card fragment can be added into it
        aCardContainer.id = GeneralUtil.generateViewIdDependOnSDKVersion()

        // Fixed card width of 250dp converted to pixels; the height fills the cards container.
        val layoutParams = LinearLayout.LayoutParams(
            GeneralUtil.convertDpToPixel(250f, context).toInt(),
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        // A 16dp gap is set only on the right side, separating each card from the next.
        layoutParams.setMargins(0, 0, GeneralUtil.convertDpToPixel(16f, context).toInt(), 0)
        aCardContainer.layoutParams = layoutParams

        //addFragment
        rootView.findViewById<LinearLayout>(R.id.cardsContainer).addView(aCardContainer)
        // Uses the activity's fragment manager, so card fragments belong to the activity rather
        // than this fragment. A card restored under the same tag is replaced, since its old
        // container no longer exists. The container must already be in the hierarchy so its id resolves.
        // commitAllowingStateLoss does not throw after state is saved, but the add can then be
        // lost on restore.
        val fragmentManager = activity.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        fragmentManager.findFragmentByTag(tag)?.let { transaction.remove(it) }
        transaction.add(aCardContainer.id, fragment, tag)
            .commitAllowingStateLoss()
    }

    /**
     * Only ever makes the button visible; nothing in this class hides it again.
     */
    override fun showMessageButton() {
        rootView.findViewById<ImageView>(R.id.messageButton).visibility = View.VISIBLE
    }

    override fun setContactAvatar(url: String) {

        // The same default drawable shows while loading and on failure, and the image is cropped
        // to a circle.
        val requestOptions: RequestOptions =
            RequestOptions()
                .placeholder(com.telratix.loopdmodules.R.drawable.default_profile_image)
                .error(com.telratix.loopdmodules.R.drawable.default_profile_image)
                .circleCrop()

        // Glide.with(this) ties the request to this fragment's lifecycle, so it is dropped when
        // the fragment stops. The image fades in over 300 ms.
        Glide.with(this)
            .load(url)
            .apply(requestOptions)
            .transition(DrawableTransitionOptions.withCrossFade(300))
            .into(rootView.findViewById<ImageView>(R.id.avatarImage))
    }

    override fun setContactAvatar(resId: Int) {
        rootView.findViewById<ImageView>(R.id.avatarImage)
            .setImageResource(resId)
    }

    override fun setFullName(fullName: String) {
        rootView.findViewById<TextView>(R.id.fullName)
            .text = fullName
    }

    override fun setFullTitle(fullTitle: String) {
        rootView.findViewById<TextView>(R.id.fullTitle)
            .text = fullTitle
    }

    /**
     * Enabling re-activates clicks and restores full opacity, reversing disableEmailButton.
     */
    override fun enableEmailButton() {
        rootView.findViewById<LinearLayout>(R.id.emailButton).isEnabled = true
        rootView.findViewById<LinearLayout>(R.id.emailButton).alpha = 1f
    }

    /**
     * The button is dimmed to 40% opacity as well as made unclickable, so the disabled state is
     * visible.
     */
    override fun disableEmailButton() {
        rootView.findViewById<LinearLayout>(R.id.emailButton).isEnabled = false
        rootView.findViewById<LinearLayout>(R.id.emailButton).alpha = 0.4f
    }

    /**
     * Mirrors enableEmailButton for the call button.
     */
    override fun enableCallButton() {
        rootView.findViewById<LinearLayout>(R.id.callButton).isEnabled = true
        rootView.findViewById<LinearLayout>(R.id.callButton).alpha = 1f
    }

    override fun disableCallButton() {
        rootView.findViewById<LinearLayout>(R.id.callButton).isEnabled = false
        rootView.findViewById<LinearLayout>(R.id.callButton).alpha = 0.4f
    }

    override fun composeEmail(emailAddress: String) {
        GeneralUtil.composeEmail(activity, emailAddress, "", "")
    }

    override fun composePhoneCall(number: String) {
        GeneralUtil.composePhoneCall(activity, number)
    }

    /**
     * The attendee id travels as the "attendeeid" extra, and the page title is passed to
     * Navigation together with the NOTIFI_SEND target.
     */
    override fun navigateToMessagePage(attendeeId: String, pageTitle: String) {
        Navigation.open(activity, Intent().apply {
            putExtra("attendeeid", attendeeId)
        }, Navigation.NOTIFI_SEND, pageTitle)
    }

    /**
     * Passes both the key and a fallback resource id to Localization, so the presenter can get
     * text without holding a context.
     */
    override fun getLocalizationString(key: String, defaultResId: Int): String =
        Localization.getStringByName(activity, key, defaultResId)

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first display, so returning to the screen logs again
        // with the same arguments.
        TCAnalyticsHelper(context).log(arguments)
    }
}
