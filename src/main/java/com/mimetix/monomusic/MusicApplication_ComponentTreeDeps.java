package com.mimetix.monomusic;

/**
 * Carries no members; it serves only as a type-level marker.
 */
public final class MusicApplication_ComponentTreeDeps {
}
