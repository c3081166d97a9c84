// Stand-in for the UID2 mediation adapter (ad service, not rebuilt): the MAX module only creates it.
package com.uid2.securesignals.gma;

public class UID2MediationAdapter {
}
