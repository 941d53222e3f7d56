package com.zalmeno.access.webservice.models
