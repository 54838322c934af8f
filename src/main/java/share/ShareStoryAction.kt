/*
 * Defines one dialog feature that requests story sharing and reports its stored constant as the
 * minimum version.
 */
package share

import com.facebook.internal.DialogFeature

enum class ShareStoryAction(private val version: Int) : DialogFeature {
    SHARE_STORY_ASSET(20170417);

    override fun getMinVersion(): Int {
        return version
    }

    override fun getAction(): String = "com.facebook.platform.action.request.SHARE_STORY"

}
