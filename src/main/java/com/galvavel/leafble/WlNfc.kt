package com.galvavel.leafble

import android.content.ComponentName
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.cardemulation.CardEmulation

object WlNfc {
    val AID:String =  "F222222222"

    /**
     * Sets up NFC registration with the activity calling this method
     * @param context android/app.Activity context
     * @param serviceName MUST be fully qualified class name that extends WlNfcService
     * @param aid Optional Application Identifier (default F222222222)
     *
     * @return true if this service is the default chosen service for future NFC events on the device else false
     */
    fun registerInterface(context:Context, serviceName:String, aid:String=WlNfc.AID):Boolean{
        return try {
            // Any failure, including a device with no NFC adapter, is caught below and reported as
            // false.
            val cardEmulation = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(context))
            val serviceComponent = ComponentName(context, serviceName)
            cardEmulation.registerAidsForService(
                serviceComponent,
                CardEmulation.CATEGORY_OTHER,
                listOf(aid)
            )
            // Registration alone does not make this service the handler; the result reflects
            // whether the system will route this AID here.
            cardEmulation.isDefaultServiceForAid(serviceComponent, aid)
        } catch (e:Exception){
            false
        }
    }

    /**
     * Removes LEAF NFC service preventing future NFC events being sent to service
     * @param context android/app.Activity context
     * @param serviceName MUST be fully qualified class name that extends WlNfcService
     *
     * @return true unregistered else false
     */
    fun unregisterInterface(context:Context, serviceName:String, aid:String=WlNfc.AID):Boolean{
        return try {
            val cardEmulation = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(context))
            val serviceComponent = ComponentName(context, serviceName)
            // All AIDs in the other category are removed for the service, not just the one passed
            // in; aid is used only to check routing afterwards.
            cardEmulation.removeAidsForService(serviceComponent, CardEmulation.CATEGORY_OTHER)
            // Success means the service is no longer the default for aid, which is also true if it
            // never was.
            !cardEmulation.isDefaultServiceForAid(serviceComponent, aid)
        } catch (e: Exception){
            false
        }
    }

    /**
     * Determines if the device supports NFC
     *
     * @return true if NFC available
     */
    fun isSupported(context: Context):Boolean{
        val nfcManager:NfcManager = context.getSystemService(Context.NFC_SERVICE) as NfcManager
        // A null default adapter means the hardware is absent; enabled state is not checked here.
        return nfcManager.defaultAdapter != null
    }

    /**
     * Determines if the NFC is enabled on the device
     *
     * @return true if NFC is enabled
     */
    fun isEnabled(context: Context):Boolean{
        val nfcManager:NfcManager = context.getSystemService(Context.NFC_SERVICE) as NfcManager
        val defaultAdapter = nfcManager.defaultAdapter
        return defaultAdapter != null && defaultAdapter.isEnabled
    }
}
