package com.mimetix.monomusic.utils

import android.net.Uri

class WebDavAuthenticator : MusicAuthenticator {
    override fun matches(url: String): Boolean {
        val sources = SettingsManager.webDavSources.value
        if (sources.isEmpty()) return false
        
        // Any enabled source whose URL matches the request
        return sources.any { source ->
            source.enabled && isUrlMatch(url, source.url)
        }
    }

    override fun getAuthHeader(url: String): String? {
        val source = SettingsManager.webDavSources.value.find { it.enabled && isUrlMatch(url, it.url) } ?: return null
        return WebDavManager.getAuthHeader(source.user, source.pass)
    }

    private fun isUrlMatch(requestUrl: String, sourceUrl: String): Boolean {
        // 1. Simple prefix check
        if (requestUrl.trimEnd(*charArrayOf()).startsWith(sourceUrl.trimEnd(*charArrayOf()))) return true
        
        // 2. Robust check: Host + Port + Path match
        try {
            val reqUri = Uri.parse(requestUrl)
            val srcUri = Uri.parse(sourceUrl)
            
            // Host must match
            if (!reqUri.host.equals(srcUri.host, ignoreCase = true)) return false
            
            // Port must match (defaulting to 80/443 if not specified)
            val reqPort = if (reqUri.port > 0) reqUri.port else if (reqUri.scheme == "https") 443 else 80
            val srcPort = if (srcUri.port > 0) srcUri.port else if (srcUri.scheme == "https") 443 else 80
            if (reqPort != srcPort) return false
            
            // Path must start with source path
            val reqPath = reqUri.path?.trimEnd(*charArrayOf()) ?: ""
            val srcPath = srcUri.path?.trimEnd(*charArrayOf()) ?: ""
            
            // If source path is empty (e.g. http://host), it matches anything on that host
            if (srcPath.isEmpty() || srcPath == "/") return true
            
            return reqPath.startsWith(srcPath)
        } catch (_: Exception) {
            return false
        }
    }
}
