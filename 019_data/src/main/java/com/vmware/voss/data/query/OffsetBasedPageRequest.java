package com.vmware.voss.data.query;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * A Pageable addressed by a row offset and a limit rather than by a page number, so a page can
 * start at any row, e.g. offset 497 with limit 500.
 */
public class OffsetBasedPageRequest implements Pageable, Serializable {

   private static final long serialVersionUID = 1L;

   private final long offset;

   private final int limit;

   private final Sort sort;

   /**
    * @param offset row offset, not negative
    * @param limit  page size, not negative
    * @param sort   null means unsorted
    */
   public OffsetBasedPageRequest(long offset, int limit, Sort sort) {
      if (offset < 0) {
         throw new IllegalArgumentException("Offset must not be less than zero");
      }
      if (limit < 0) {
         throw new IllegalArgumentException("Limit must not be less than zero");
      }
      this.offset = offset;
      this.limit = limit;
      this.sort = sort == null ? Sort.unsorted() : sort;
   }

   public static OffsetBasedPageRequest of(long offset, int limit, Sort sort) {
      return new OffsetBasedPageRequest(offset, limit, sort);
   }

   /**
    * The page the offset falls in; an offset that is not a multiple of the limit is rounded down.
    */
   @Override
   public int getPageNumber() {
      return limit == 0 ? 0 : (int) (offset / limit);
   }

   @Override
   public int getPageSize() {
      return limit;
   }

   @Override
   public long getOffset() {
      return offset;
   }

   @Override
   public Sort getSort() {
      return sort;
   }

   /**
    * The rows right after this page, with the same limit and sort.
    */
   @Override
   public Pageable next() {
      return new OffsetBasedPageRequest(offset + limit, limit, sort);
   }

   @Override
   public Pageable previousOrFirst() {
      return hasPrevious() ? new OffsetBasedPageRequest(Math.max(offset - limit, 0), limit, sort) : first();
   }

   @Override
   public Pageable first() {
      return new OffsetBasedPageRequest(0, limit, sort);
   }

   @Override
   public Pageable withPage(int pageNumber) {
      return new OffsetBasedPageRequest((long) pageNumber * limit, limit, sort);
   }

   @Override
   public boolean hasPrevious() {
      return offset > 0;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof OffsetBasedPageRequest)) {
         return false;
      }
      OffsetBasedPageRequest that = (OffsetBasedPageRequest) o;
      return offset == that.offset && limit == that.limit && sort.equals(that.sort);
   }

   @Override
   public int hashCode() {
      return Objects.hash(offset, limit, sort);
   }

   @Override
   public String toString() {
      return String.format("OffsetBasedPageRequest [offset: %d, limit: %d, sort: %s]", offset, limit, sort);
   }
}
