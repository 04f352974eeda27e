/*
 * Marks objects that can report being registered, with a shared predicate that keeps only
 * registered ones.
 */
package cell;

import app.geo.Predicate;

public interface Registrable {
  Predicate<Registrable> REGISTERED_FILTER =
      new Predicate<Registrable>() {
        @Override
        public boolean test(Registrable input) {
          return input.isRegistered();
        }
      };

  boolean isRegistered();
}
