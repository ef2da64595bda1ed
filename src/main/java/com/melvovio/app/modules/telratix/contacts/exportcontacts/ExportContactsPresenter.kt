/*
 * Reads all stored contacts and hands them to the view, either as a CSV file for mailing or as a
 * batch of contact provider inserts for the phone book. Both paths read the database
 * synchronously, so attach must first initialise the user service; detach releases it. After a
 * successful export the view is asked to close.
 */
package com.melvovio.app.modules.telratix.contacts.exportcontacts

import android.Manifest
import android.content.ContentProviderOperation
import android.provider.ContactsContract
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.loopdmodules.model.Contact
import timber.log.Timber
import java.io.File

/** Exports the stored contacts as a CSV mail attachment or into the phone book. */
class ExportContactsPresenter(private val userService: UserService, private val rxPermissions: RxPermissions, private val cacheDir: File) :
    MvpBasePresenter<ExportContactsView>() {

    override fun attachView(view: ExportContactsView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.release()
    }

    fun exportContactsToEmail() {
        try {
            // The app's cache directory, which the FileProvider "<package>.provider" shares (xml/file_paths).
            val file = File(cacheDir, CSV_FILE)
            // An existing file is overwritten. Any failure writing it or reading the contacts
            // shows a toast and leaves the dialog open.
            file.writeText(toCsv(userService.getContactsFromDb()))
            view?.sendEmail(file)
            view?.close()
        } catch (e: Exception) {
            Timber.e(e)
            view?.showToast(Error2Message.convertMessage(e))
        }
    }

    fun exportContactsToPhoneBook() {
        // The export runs only when WRITE_CONTACTS is granted. A denial does nothing and leaves
        // the dialog open.
        rxPermissions.request(Manifest.permission.WRITE_CONTACTS).subscribe { granted ->
            if (granted) {
                val operations = ArrayList<ContentProviderOperation>()
                userService.getContactsFromDb().forEach { addOperations(operations, it) }
                view?.writeToPhoneBook(operations)
                view?.openPhoneBook()
                view?.close()
            }
        }
    }

    private fun toCsv(contacts: List<Contact>): String {
        val rows = contacts.map { listOf(it.firstName, it.lastName, it.title, it.company, it.email, it.phonenr) }
        // The header row comes first and every row ends with a newline, so two contacts give three
        // lines.
        return (listOf(CSV_HEADER) + rows).joinToString("\n") { row -> row.joinToString(",") { csvField(it) } } + "\n"
    }

    /**
     * Every field is quoted and inner quotes are doubled, e.g. Bob "B" becomes "Bob ""B""" and
     * null becomes "".
     */
    private fun csvField(value: String?): String = "\"" + (value ?: "").replace("\"", "\"\"") + "\""

    private fun addOperations(operations: ArrayList<ContentProviderOperation>, contact: Contact) {
        // This is the index the raw contact insert will take in the batch, and its data rows refer
        // back to it. For example, the first contact's rows point at 0; if it adds four data rows,
        // the second contact's rows point at 5.
        val rawContact = operations.size
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
            .build())
        fun data(mimeType: String, vararg values: Pair<String, String?>) {
            // A row whose values are all null or empty is skipped, e.g. a contact with no email
            // gets no Email row. The raw contact insert is still added.
            if (values.all { it.second.isNullOrEmpty() }) return
            val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContact)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType)
            values.forEach { builder.withValue(it.first, it.second) }
            operations.add(builder.build())
        }
        data(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME to contact.fullName,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME to contact.firstName,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME to contact.lastName)
        data(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.ADDRESS to contact.email)
        data(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER to contact.phonenr)
        data(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Organization.COMPANY to contact.company,
            ContactsContract.CommonDataKinds.Organization.TITLE to contact.title)
    }

    companion object {
        private const val CSV_FILE = "contacts.csv"
        private val CSV_HEADER = listOf("First name", "Last name", "Title", "Company", "Email", "Phone")
    }
}
