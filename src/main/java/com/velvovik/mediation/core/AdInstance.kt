package com.velvovik.mediation.core

/** What a load returns: the ad object of a format. */
interface AdInstance
