/*
 * A fixed set of sports network identifiers with no attached data.
 */
package com.misano.app.data.model

enum class ArabSportsNetwork {
    BEIN, SSC, KSA_SPORTS, THMANYAH, ALKASS, AD_SPORTS, ALRABIAA, IRAQIA_SPORT, ON_TIME_SPORTS, DUBAI_SPORTS
}
