/*
 * Lists publication states; the lowercase constant names are also what name() returns.
 */
package ua.callatix.widget.next

enum class Publication {
  published,
  not_published,
  excluded,
  unknown,
  stale,
  suspended,
  unsupported,
}
