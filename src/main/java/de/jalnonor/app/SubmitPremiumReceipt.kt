package de.jalnonor.app

import de.jalnonor.app.billing.BillingReceipt
import de.jalnonor.app.billing.SubmissionResult

/**
 * Premium receipts always go through the Amazon submission.
 */
internal suspend fun MainViewModel.submitPremiumReceipt(receipt: BillingReceipt): SubmissionResult =
    submitAmazonReceipt(receipt)
