package com.telverio.reactnativesdk
