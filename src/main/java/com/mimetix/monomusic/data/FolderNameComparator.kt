/*
 * Orders folders by name ascending, with any null name sorted first.
 */
package com.mimetix.monomusic.data

class FolderNameComparator : Comparator<Folder> {
    override fun compare(o1: Folder, o2: Folder): Int {
        return compareValues(o1.name, o2.name)
    }
}
