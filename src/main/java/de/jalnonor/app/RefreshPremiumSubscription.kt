package de.jalnonor.app

import de.jalnonor.app.billing.SubmissionResult

/**
 * Subscription refresh always uses the Amazon path.
 */
internal suspend fun MainViewModel.refreshPremiumSubscription(): SubmissionResult =
    refreshAmazonSubscription()
