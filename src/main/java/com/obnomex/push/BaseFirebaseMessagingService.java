package com.obnomex.push;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Base of the app's push receiving services.
 */
public abstract class BaseFirebaseMessagingService extends FirebaseMessagingService {
}
