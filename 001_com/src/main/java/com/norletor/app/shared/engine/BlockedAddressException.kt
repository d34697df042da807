/*
 * IOException naming a blocked address and its reason, for I/O error handling.
 */
package com.norletor.app.shared.engine

import java.io.IOException

internal class BlockedAddressException(address: String, reason: String) :
    IOException("blocked address: $address ($reason)")
