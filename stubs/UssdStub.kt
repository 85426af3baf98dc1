/*
 * Stand-in for the operator's USSD service, which Robolectric lacks (its
 * TelephonyManager.sendUssdRequest does nothing). Keeps Robolectric's other TelephonyManager
 * behaviour and answers each request through the callback and Handler it was given: the reply a run
 * set for that code, or a failure when none was set.
 */
package stubs

import android.os.Handler
import android.telephony.TelephonyManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelephonyManager

@Implements(TelephonyManager::class)
class UssdStub : ShadowTelephonyManager() {
    private val replies = HashMap<String, String>()

    /** What the operator answers to [code]. */
    fun setUssdReply(code: String, reply: String) {
        replies[code] = reply
    }

    @Implementation
    fun sendUssdRequest(ussdRequest: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        val reply = replies[ussdRequest]
        handler.post {
            if (reply != null) callback.onReceiveUssdResponse(realTelephonyManager, ussdRequest, reply)
            else callback.onReceiveUssdResponseFailed(realTelephonyManager, ussdRequest, TelephonyManager.USSD_RETURN_FAILURE)
        }
    }
}
