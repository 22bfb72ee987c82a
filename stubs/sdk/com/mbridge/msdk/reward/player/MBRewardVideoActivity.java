// Stand-in for the Mintegral SDK (artifact com.mbridge.msdk.oversea:reward): the rewarded video
// activity with the CampaignEx field MintegralInjector exposes.
package com.mbridge.msdk.reward.player;

import android.app.Activity;
import com.mbridge.msdk.foundation.entity.CampaignEx;

public class MBRewardVideoActivity extends Activity {

    private CampaignEx campaign;
}
