/*
 * Chooses the MRGSBilling implementation for the configured platform. Only the Android platform
 * with internal billing enabled gets BillingController, and every other combination goes through
 * the per-platform table.
 */
package games.my.mrgs.billing

import android.content.Context

import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.billing.internal.BillingController

object BillingFactory {

    @JvmStatic fun createBilling(
        context: Context,
        serviceParams: MRGServiceParams,
        samsungParams: MRGSSamsungBillingParams?,
        useInternalBilling: Boolean
    ): MRGSBilling {
        // For example, useInternalBilling set to true on AMAZON still yields the Amazon
        // implementation, since the flag only changes the ANDROID case.
        return if (useInternalBilling) {
            when (serviceParams.platform) {
                MRGSPlatform.ANDROID -> {
                    BillingController(context)
                }
                else -> {
                    createBillingForPlatform(serviceParams, samsungParams)
                }
            }
        } else {
            createBillingForPlatform(serviceParams, samsungParams)
        }
    }

    private fun createBillingForPlatform(
        serviceParams: MRGServiceParams,
        samsungParams: MRGSSamsungBillingParams?
    ): MRGSBilling {
        // samsungParams is read only for SAMSUNG, Facebook Cloud takes its context from MRGService
        // because none is passed here, and any unlisted platform falls back to DefaultBilling.
        return when (serviceParams.platform) {
            MRGSPlatform.ANDROID -> {
                GoogleBilling()
            }
            MRGSPlatform.AMAZON -> {
                AmazonBilling.create()
            }
            MRGSPlatform.FACEBOOK_CLOUD -> {
                FacebookCloudBilling(MRGService.getAppContext())
            }
            MRGSPlatform.HUAWEI -> {
                HuaweiBilling()
            }
            MRGSPlatform.SAMSUNG -> {
                SamsungBilling(samsungParams)
            }
            MRGSPlatform.ONESTORE -> {
                OneStoreBilling()
            }
            else -> {
                DefaultBilling()
            }
        }
    }
}
