package com.dalvara.app.data.local

/**
 * Declares no members, so it holds no state and adds no behaviour.
 */
public class CachedAuthorizationEntityExternalSyntheticBackport0
