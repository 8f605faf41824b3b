// Stand-in for the system's MediaStore: Robolectric's FakeMediaProvider, with each new row owned
// by the package that inserts it, as the system records in OWNER_PACKAGE_NAME.
package com.gardebex.phonecam.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import org.robolectric.fakes.FakeMediaProvider

class PhoneMediaStore : ContentProvider() {
    private val store = FakeMediaProvider()

    override fun onCreate(): Boolean { store.attachInfo(context, ProviderInfo().apply { authority = MediaStore.AUTHORITY }); return true }
    /**
     * The owner written here is the package of this provider's own context, not the calling app's,
     * and it replaces any OWNER_PACKAGE_NAME the caller put in values.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = store.insert(uri, ContentValues(values ?: ContentValues()).apply { put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, context!!.packageName) })
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = store.query(uri, projection, selection, selectionArgs, sortOrder)
    override fun query(uri: Uri, projection: Array<out String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor? = store.query(uri, projection, queryArgs, cancellationSignal)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = store.update(uri, values, selection, selectionArgs)
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = store.delete(uri, selection, selectionArgs)
    override fun getType(uri: Uri): String? = store.getType(uri)
    override fun openFile(uri: Uri, mode: String) = store.openFile(uri, mode)
}
