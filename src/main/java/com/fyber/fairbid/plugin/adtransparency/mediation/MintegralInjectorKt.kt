package com.fyber.fairbid.plugin.adtransparency.mediation
