/*
 * The app data queue; every queue call goes to a URLDownloadQueue named "Appdata queue".
 */
package fi.selbenix.common.networking

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownloadQueue

class AppdataNetworkingImpl(context: Context) :
    AppdataNetworking, IUrlDownloadQueue by URLDownloadQueue("Appdata queue", context)
