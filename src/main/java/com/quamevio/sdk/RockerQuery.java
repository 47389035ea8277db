/*
 * Builds and runs read queries against the local QuameVioDb store. A Builder collects the context,
 * the table name and optional where and orderBy strings. build copies these into a RockerQuery,
 * and execute picks the matching QuameVioDb query method by table name and passes where and
 * orderBy through. The caller chooses the element type of the returned list.
 */
package com.quamevio.sdk;

import android.content.Context;

import com.quamevio.sdk.models.Dj;
import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.models.MixTag;
import com.quamevio.sdk.models.MixTrack;
import com.quamevio.sdk.models.QuameVioDb;
import com.quamevio.sdk.models.User;

import java.util.ArrayList;

/**
 * Thin builder-driven wrapper over QuameVioDb queries. The table must be one of the TABLE_
 * constants; any other name yields an empty list.
 */
public class RockerQuery {

  /**
   * The builder's table is compared to these values with equals, so spelling and case must match
   * exactly.
   */
  public static final String TABLE_MIXES   = "mixes";
  public static final String TABLE_TAGS    = "mix_tags";
  public static final String TABLE_DJ      = "djs";
  public static final String TABLE_TRACKS  = "tracks";
  public static final String TABLE_USERS   = "users";


  /**
   * Set once from the builder, so changing the builder afterwards does not affect a query already
   * built.
   */
  private Context context;
  private String table;
  private String where;
  private String orderBy;

  /**
   * Creates a RockerQuery from the builder
   *
   * @param builder
     */
  private RockerQuery(Builder builder) {
    this.context  = builder.context;
    this.table    = builder.table;
    this.where    = builder.where;
    this.orderBy  = builder.orderBy;
  }

  /**
   * The type T is taken from the caller's assignment and is never checked, so it must match the
   * table's model, e.g. MixTag for TABLE_TAGS, or reading an element throws ClassCastException; a
   * null table throws NullPointerException at the first equals.
   */
  public <T> ArrayList<T> execute() {
    QuameVioDb db = QuameVioDb.getInstance();
    ArrayList<T> objects = new ArrayList<>();
    if (table.equals(TABLE_MIXES)) {
      objects = (ArrayList<T>)db.queryMixes(context, where, orderBy);
    } else if (table.equals(TABLE_TAGS)) {
      objects = execute(MixTag.class);
    } else if (table.equals(TABLE_DJ)) {
      objects = execute(Dj.class);
    } else if (table.equals(TABLE_TRACKS)) {
      objects = execute(MixTrack.class);
    } else if (table.equals(TABLE_USERS)) {
      objects = execute(User.class);
    }
    // A null from the private dispatcher or the database layer becomes an empty list, so callers
    // need no null check.
    if (objects == null) {
      objects = new ArrayList<>();
    }
    return objects;
  }

  /**
   * Any class not listed here returns null, which the public execute turns into an empty list.
   */
  private <T> ArrayList<T> execute(Class<?> clazz) {
    QuameVioDb db = QuameVioDb.getInstance();
    if (clazz == Mix.class) {
      return (ArrayList<T>)db.queryMixes(context, where, orderBy);
    } else if (clazz == Dj.class) {
      return (ArrayList<T>)db.queryDj(context, where, orderBy);
    } else if (clazz == MixTrack.class) {
      return (ArrayList<T>)db.queryTracks(context, where, orderBy);
    } else if (clazz == MixTag.class) {
      return (ArrayList<T>)db.queryTags(context, where, orderBy);
    } else if (clazz == User.class) {
      return (ArrayList<T>)db.queryUsers(context, where, orderBy);
    }
    return null;
  }


  /**
   * Builder for the RockerQuery object
   */
  public static class Builder {

    //Required
    private final Context context;
    private final String table;

    //Optional
    private String where;
    private String orderBy;

    /**
     * Our public constructor
     *
     * @param context
     * @param table
     */
    public Builder(Context context, String table) {
      this.context = context;
      this.table = table;
    }

    /**
     * Every setWhere call replaces the previous condition instead of adding to it, and the string
     * goes to the database unchanged.
     */
    public Builder setWhere(String where) {
      this.where = where;
      return this;
    }

    public Builder setWhereEquals(String name, String value) {
      // Double single quotes so the value cannot break out of the SQL literal
      String escaped = value == null ? null : value.replace("'", "''");
      // For name and O'Neil this yields name='O''Neil'.
      this.where = name + "='" + escaped + "'";
      return this;
    }
    /**
     * Numbers are appended without quotes, e.g. bpm and 1.5f give bpm=1.5.
     */
    public Builder setWhereEquals(String name, int value) {
      this.where = name + "=" + value;
      return this;
    }
    public Builder setWhereEquals(String name, float value) {
      this.where = name + "=" + value;
      return this;
    }

    public Builder setOrderBy(String orderBy) {
      this.orderBy = orderBy;
      return this;
    }

    public RockerQuery build() {
      RockerQuery query = new RockerQuery(this);
      return query;
    }

  }

}
