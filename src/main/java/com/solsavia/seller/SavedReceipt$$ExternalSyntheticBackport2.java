package com.solsavia.seller;

public final class SavedReceipt$$ExternalSyntheticBackport2 {}
