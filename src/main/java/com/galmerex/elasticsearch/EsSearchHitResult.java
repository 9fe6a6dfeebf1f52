package com.galmerex.elasticsearch;

/**
 * One search hit: its _id, _score and _source bound to T.
 */
public class EsSearchHitResult<T> {
  String _id;
  Double _score;
  T _source;

  public String get_id() {
    return _id;
  }

  public void set_id(String _id) {
    this._id = _id;
  }

  public Double get_score() {
    return _score;
  }

  public void set_score(Double _score) {
    this._score = _score;
  }

  public T get_source() {
    return _source;
  }

  public void set_source(T _source) {
    this._source = _source;
  }
}
