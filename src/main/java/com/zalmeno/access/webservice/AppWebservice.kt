package com.zalmeno.access.webservice
