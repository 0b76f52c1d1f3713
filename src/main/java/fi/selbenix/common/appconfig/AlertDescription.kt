package fi.selbenix.common.appconfig

import kotlinx.serialization.Serializable

/**
 * The "alert" object of the books appconfig. Nothing reads its contents, so its keys are skipped.
 */
@Serializable
class AlertDescription
