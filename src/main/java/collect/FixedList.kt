/*
 * Short names for Guava's ImmutableList and its builder.
 */
package collect

typealias FixedList<E> = com.google.common.collect.ImmutableList<E>
typealias FixedListBuilder<E> = com.google.common.collect.ImmutableList.Builder<E>
