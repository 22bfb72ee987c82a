// Stand-in for the Mintegral SDK (artifact com.mbridge.msdk.oversea:same): the campaign type.
package com.mbridge.msdk.foundation.entity;

public class CampaignEx {
}
